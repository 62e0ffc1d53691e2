/*
 * Fills the radio's track-info fields from a lookup result and the captured item, then swaps
 * dialog 3 for dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165819$16 implements TrackInfoCallback {
	final Radio165819 radio;
	final AudioItem item;
	
	Radio165819$16(Radio165819 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio165819.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked, whatever the result.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio165819.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio165819.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
};
