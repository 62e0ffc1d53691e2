package com.zalrabex.music90s.radio;

/**
 * Shows dialog 2 with only the item's title and description, as Radio77455$16 does for a null
 * result.
 */
final class Radio77455$17 implements Runnable {
	 Radio77455$17(Radio77455 radio, AudioItem item) {
		 this.radio = radio;
		 this.item = item;
	}
	final Radio77455 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio77455.clearTrackInfoTask(radio);
		// Here clearPendingTrackInfoItem runs before the fields are filled. In Radio77455$16 it runs after
		// showingTrackInfo is set.
		Radio77455.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77455.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
