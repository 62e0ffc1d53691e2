/*
 * Fills the owner's trackInfo fields for one item and opens dialog 2. The item gives title and
 * description on every call, and the TrackInfo gives artist, album and year.
 */
package com.zalrabex.music90s.radio;

/**
 * This is the track info callback - this is what to do when we receive the
 * track info from the show info task. Note that trackInfo may be null.
 */

final class Radio165832$16 implements TrackInfoCallback {
	
	final Radio165832 radio;
	final AudioItem item;
	
	Radio165832$16(Radio165832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		radio.removeDialog(3);
		// The lookup task is dropped right after dialog 3 closes, before any field changes.
		Radio165832.clearTrackInfoTask(radio);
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
		Radio165832.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// The pending item is cleared after the fields are set and before showDialog(2).
		Radio165832.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
