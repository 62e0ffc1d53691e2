/*
 * Closes dialog 3 and clears the lookup task and pending item, then fills the track info fields
 * from the item alone before opening dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77475$17
implements Runnable {
	final Radio77475 radio;
	final AudioItem item;
	Radio77475$17(Radio77475 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Radio77475.clearTrackInfoTask(radio);
		Radio77475.clearPendingTrackInfoItem(radio);
		
		radio.trackInfoTitle = item.title;
		// No lookup result is used here, so artist, album, year and shoutcast are always left
		// empty.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio77475.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
