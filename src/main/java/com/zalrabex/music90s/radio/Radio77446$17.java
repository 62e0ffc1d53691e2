/*
 * Runnable bound to one item that opens dialog 2 without any lookup result, after closing dialog
 * 3.
 */
package com.zalrabex.music90s.radio;

final class Radio77446$17 implements Runnable {
	
	final Radio77446 radio;
	final AudioItem item;

	Radio77446$17(Radio77446 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio77446.clearTrackInfoTask(radio);
		// Every lookup field is reset to empty. Only the title and description come from the item.
		Radio77446.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll reset and the flag follow the field writes, the same order as in Radio77446$16.
		Radio77446.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
