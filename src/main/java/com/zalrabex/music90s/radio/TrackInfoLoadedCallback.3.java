package com.zalrabex.music90s.radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio77453 radio;
	private final AudioItem item;

	TrackInfoLoadedCallback(Radio77453 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.notifyTrackInfoFinished();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year, so no values
		// from an earlier track remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared here, whether or not a result arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.vibrate();
		radio.showingTrackInfo = true;
		radio.extendTrackInfo();
		radio.showDialog(2);
	}
}
