/*
 * Shows the track-info dialog using only the item's title and description, without any lookup
 * result.
 */
package com.zalrabex.music90s.radio;

final class Radio165819$17 implements Runnable {
	final Radio165819 radio;
	final AudioItem item;
	
	Radio165819$17(Radio165819 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Clears the pending task and item before filling the fields; artist, album, year and
		// shoutcast are left blank.
		radio.removeDialog(3);
		Radio165819.clearTrackInfoTask(radio);
		Radio165819.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio165819.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
