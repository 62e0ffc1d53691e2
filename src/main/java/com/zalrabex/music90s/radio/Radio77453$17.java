/*
 * Shows dialog 2 for an item that has no lookup data. After dialog 3 is removed and the task and
 * pending item are cleared, only the item's title and description are set, and every other
 * trackInfo field is blanked.
 */
package com.zalrabex.music90s.radio;

final class Radio77453$17 implements Runnable {

	final Radio77453 radio;
	private final AudioItem item;

	Radio77453$17(Radio77453 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio77453.clearTrackInfoTask(radio);
		Radio77453.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77453.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
