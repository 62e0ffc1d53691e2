/*
 * Fills the radio's track info fields from the lookup result and the item, clears the pending task
 * and item, then swaps dialog 3 for dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77455$16 implements TrackInfoCallback {
	Radio77455$16(Radio77455 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio77455 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio77455.clearTrackInfoTask(radio);
		if (trackInfo != null) {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77455.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77455.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
