/*
 * Shows the track info dialog for an item with only its title and description, leaving every other
 * track info field empty.
 */
package com.zalrabex.music90s.radio;

final class Radio77466$17 implements Runnable {
	final Radio77466 radio;
	final AudioItem item;
	
	Radio77466$17(Radio77466 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
		
	@Override
    public final void run() {
		// The pending dialog, lookup task and pending item are cleared before the fields are
		// filled and the result dialog is shown.
		radio.removeDialog(3);
		Radio77466.clearTrackInfoTask(radio);
		Radio77466.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77466.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	} // run
	
} // Radio77466$17
