package com.zalrabex.music90s.radio;

/**
 * Shows the item's own title and description, with no lookup.
 */
final class ShowTrackInfoTask implements Runnable {
	final Radio77469 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio77469 radio, AudioItem ai) {
		this.radio = radio;
		this.item = ai;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Saves the state before the new fields are set, unlike ShowTrackInfoCallback.
		radio.savePlayerState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
