/*
 * Callback that closes dialog 3, clears the lookup task and fills the radio's trackInfo fields
 * from its item and the result before opening dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77446$16 implements TrackInfoCallback {
	
	final Radio77446 radio;
	final AudioItem item;
	
	Radio77446$16(Radio77446 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio77446.clearTrackInfoTask(radio);
		// Title and description always come from the item, and shoutcast is always blanked.
		radio.trackInfoTitle = item.title;
		// A null info clears artist, album and year, so values from an earlier track never show.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll is reset only after every field holds this item's values.
		Radio77446.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// Called after the fields are set, unlike in Radio77446$17.
		Radio77446.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
	
}
