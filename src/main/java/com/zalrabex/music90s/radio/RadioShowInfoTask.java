package com.zalrabex.music90s.radio;

/** Shows the track info dialog with only the item's title and description */

final class RadioShowInfoTask implements Runnable {
	
	final Radio165832 radio;
	final AudioItem item;
	
	RadioShowInfoTask(Radio165832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInProgressTask();
		radio.updateDisplay();
		// Artist, album, year and shoutcast are cleared so the dialog doesn't show values left
		// from an earlier track.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTheme();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
