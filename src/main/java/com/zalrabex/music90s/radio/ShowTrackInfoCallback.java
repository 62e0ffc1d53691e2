package com.zalrabex.music90s.radio;

/**
 * Fills the track info fields from a lookup result, then switches from dialog 3 to dialog 2.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio77469 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio77469 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, but the title and description still
		// come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoText();
		// The flag is set and the state saved before the dialog is shown.
		radio.showingTrackInfo = true;
		radio.savePlayerState();
		radio.showDialog(2);
	}
}
