/*
 * Handles a track-info lookup for one item. It closes dialog 3 and clears the task, then fills the
 * radio's track-info fields from the result, or blanks artist, album and year when the result is
 * null. Finally it marks the info as shown and opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio112563$16 implements TrackInfoCallback {
    final Radio112563 radio;
	final AudioItem item;
	

	Radio112563$16(Radio112563 radio, AudioItem audioItem) {
		this.radio = radio;
        item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		Radio112563.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112563.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio112563.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);

	}
}
