/*
 * Runnable bound to one owner and item, used when dialog 2 should open without a lookup result. It
 * closes dialog 3 and drops the lookup task and pending item first.
 */
package com.zalrabex.music90s.radio;

/** Shows the track info dialog with only the item's title and description */

final class Radio165832$17 implements Runnable {
	
	final Radio165832 radio;
	final AudioItem item;
	
	Radio165832$17(Radio165832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio165832.clearTrackInfoTask(radio);
		Radio165832.clearPendingTrackInfoItem(radio);
		// Artist, album, year and shoutcast are cleared so the dialog doesn't show values left
		// from an earlier track.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio165832.resetTrackInfoScroll(radio);
		// Set after resetTrackInfoScroll and before the dialog is requested.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
