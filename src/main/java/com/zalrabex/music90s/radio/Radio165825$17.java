/*
 * Runnable that shows the item's title and description with every looked-up field blank, clearing
 * the pending task and item and replacing dialog 3 with dialog 2, the same display the TrackInfo
 * callback gives for null info.
 */
package com.zalrabex.music90s.radio;

final class Radio165825$17 implements java.lang.Runnable {

	final Radio165825 radio;
	final AudioItem item;

	Radio165825$17(Radio165825 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
		Radio165825.clearTrackInfoTask(radio);
        Radio165825.clearPendingTrackInfoItem(radio);
        radio.trackTitle = item.title;
        
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio165825.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}

}
