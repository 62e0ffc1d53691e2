/*
 * Runs when a TrackInfo lookup for one item finishes, possibly with a null result. Dialog 3 is
 * removed and the task cleared before any field changes. The radio's trackInfo fields are then
 * rebuilt from the item and the result, trackInfoShoutcast is emptied and the scroll position
 * reset, so dialog 2 opens holding only this track's data.
 */
package com.zalrabex.music90s.radio;

/**
 * Fills the track info fields from a lookup result, then switches from dialog 3 to dialog 2.
 */
final class Radio77469$16 implements TrackInfoCallback {
	final Radio77469 radio;
	final AudioItem item;

	Radio77469$16(Radio77469 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio77469.clearTrackInfoTask(radio);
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
		Radio77469.resetTrackInfoScroll(radio);
		// The flag is set and the pending item cleared before the dialog is shown.
		radio.showingTrackInfo = true;
		Radio77469.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
