/*
 * Opens dialog 2 for an item when no lookup result is used. Dialog 3 is removed, and both the
 * lookup task and the pending item are cleared before any field is written. The scroll is then
 * reset and showingTrackInfo is set.
 */
package com.zalrabex.music90s.radio;

final class Radio77465$17 implements Runnable {
	final Radio77465 radio;
	final AudioItem audioItem;
	
	Radio77465$17(Radio77465 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Only the title and description come from the item. Every other track field is shown
		// blank.
		radio.removeDialog(3);
		Radio77465.clearTrackInfoTask(radio);
		Radio77465.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio77465.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
