package com.zalrabex.music90s.radio;

/**
 * This is the track info callback - this is what to do when we receive the
 * track info from the show info task. Note that trackInfo may be null.
 */

final class RadioInfoCallback implements TrackInfoCallback {
	
	final Radio165832 radio;
	final AudioItem item;
	
	RadioInfoCallback(Radio165832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		radio.removeDialog(3);
		radio.cancelTrackInProgressTask();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared here; only the item's title and description are used.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTheme();
		radio.showingTrackInfo = true;
		radio.updateDisplay();
		radio.showDialog(2);
	}
}
