package com.zalrabex.music90s.radio;

final class ShowTrackInfoRunnable implements Runnable {

	private final Radio112565 radio;
	private final AudioItem item;

	@Override
	public final void run() {
		// This is the same display as the callback path with no lookup result: only the item's
		// title and description are filled, the rest left blank.
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.launchTrackInfoTimeout();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.displayTrackInfoInUI();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	ShowTrackInfoRunnable(Radio112565 radio2, AudioItem item2) {
		radio = radio2;
		item = item2;
	}
	
}
