package com.zalrabex.music90s.radio;

/**
 * Runnable holding one owner and item that opens dialog 2 without a lookup, after dropping the
 * lookup task and the pending item.
 */
final class Radio112565$17 implements Runnable {

	private final Radio112565 radio;
	private final AudioItem item;

	@Override
	public final void run() {
		// This is the same display as the callback path with no lookup result: only the item's
		// title and description are filled, the rest left blank.
		radio.removeDialog(3);
		Radio112565.clearTrackInfoTask(radio);
		Radio112565.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112565.resetTrackInfoScroll(radio);
		// Set after the fields and resetTrackInfoScroll, right before showDialog(2).
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio112565$17(Radio112565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
}
