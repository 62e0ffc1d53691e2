/*
 * Runnable that shows dialog 2 for one item with no lookup data. After dialog 3 is removed and the
 * task and pending item are cleared, artist, album, year and trackInfoShoutcast are set to empty
 * strings. The scroll is then reset and showingTrackInfo is set.
 */
package com.zalrabex.music90s.radio;

/**
 * Shows the item's own title and description, with no lookup.
 */
final class Radio77469$17 implements Runnable {
	final Radio77469 radio;
	final AudioItem item;

	Radio77469$17(Radio77469 radio, AudioItem ai) {
		this.radio = radio;
		this.item = ai;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio77469.clearTrackInfoTask(radio);
		// Clears the pending item before the new fields are set, unlike Radio77469$16.
		Radio77469.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77469.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
