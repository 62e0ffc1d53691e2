/*
 * Callback that turns one lookup result for its item into the radio's trackInfo fields and then
 * opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio207702$16 implements TrackInfoCallback {
	final Radio207702 radio;
	final AudioItem item;
	
	Radio207702$16(Radio207702 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and loading stopped before the fields are filled.
		radio.removeDialog(3);
		Radio207702.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// With info null, artist, album and year become empty strings; title and description
		// always come from the item.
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
		//
		Radio207702.resetTrackInfoScroll(radio);
		//Show the track info dialog
		radio.showingTrackInfo = true;
		// Cleared after showingTrackInfo is set and before showDialog(2), unlike Radio207702$17,
		// which clears it first.
		Radio207702.clearPendingTrackInfoItem(radio);
		//
		radio.showDialog(2);
	}
}
