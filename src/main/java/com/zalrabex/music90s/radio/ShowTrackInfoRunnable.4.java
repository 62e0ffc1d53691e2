package com.zalrabex.music90s.radio;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio77453 radio;
	private final AudioItem item;

	ShowTrackInfoRunnable(Radio77453 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.notifyTrackInfoFinished();
		radio.extendTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.vibrate();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
