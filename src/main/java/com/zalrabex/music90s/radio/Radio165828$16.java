/*
 * Fills the radio's track info fields from a TrackInfo result for one AudioItem, then swaps dialog
 * 3 for dialog 2. A null result leaves artist, album and year empty; the title and description
 * come from the item, and the Shoutcast field is cleared.
 */
package com.zalrabex.music90s.radio;

final class Radio165828$16 implements TrackInfoCallback {
    final Radio165828 radio;

	final AudioItem item;

	Radio165828$16(Radio165828 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio165828.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio165828.resetTrackInfoScroll(radio);

		radio.showingTrackInfo = true;

		// The pending item is cleared before the dialog is shown.
		Radio165828.clearPendingTrackInfoItem(radio);

		radio.showDialog(2);
	}
}
