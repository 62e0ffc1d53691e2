/*
 * Receives a track-info lookup result for one AudioItem and turns it into the state that dialog 2
 * reads. Dialog 3 is removed, the lookup task is cleared, and the radio's trackInfo fields are set
 * from the item and the result. The scroll is then reset and dialog 2 is shown.
 */
package com.zalrabex.music90s.radio;

final class Radio77453$16 implements TrackInfoCallback {

	final Radio77453 radio;
	/**
	 * Title and description always come from this item, never from the lookup result.
	 */
	private final AudioItem item;

	Radio77453$16(Radio77453 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio77453.clearTrackInfoTask(radio);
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
		Radio77453.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77453.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
