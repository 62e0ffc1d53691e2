/*
 * Shows the item's own title and description as track info, with every other field empty. It first
 * removes dialog 3 and clears the pending task and item, then resets the scroll position and shows
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77445$17 implements Runnable {
	final AudioItem item;
	
	final Radio77445 radio;
	@Override
	public final void run() {
		radio.removeDialog(3);
		
        Radio77445.clearTrackInfoTask(radio);
        
        Radio77445.clearPendingTrackInfoItem(radio);
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio77445.resetTrackInfoScroll(radio);
        
        radio.showingTrackInfo = true;
        
        radio.showDialog(2);
	}
	
	Radio77445$17(Radio77445 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
