package com.zalrabex.music90s.radio;

/**
 * Shows the item's own title and description, with no lookup.
 */
final class Radio77469$17 implements Runnable {
	final Radio77469 radio;
	final AudioItem item;

	Radio77469$17(Radio77469 radio, AudioItem ai) {
		this.radio = radio;
		this.item = ai;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio77469.access$5200(radio);
		// Clears the pending item before the new fields are set, unlike Radio77469$16.
		Radio77469.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77469.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
