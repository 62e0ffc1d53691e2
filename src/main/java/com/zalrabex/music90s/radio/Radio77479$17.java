/*
 * Shows the track-info dialog for one item with only its title and description, after removing
 * dialog 3 and clearing the lookup task and pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio77479$17 implements Runnable {
	final Radio77479 radio;
	final AudioItem item;

	Radio77479$17(Radio77479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio77479.clearTrackInfoTask(radio);
		
		Radio77479.clearPendingTrackInfoItem(radio);
		
		radio.trackInfoTitle = item.title;
		// Blanked so values from an earlier lookup do not appear next to this item's title.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		Radio77479.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
