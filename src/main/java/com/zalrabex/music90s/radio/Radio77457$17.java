package com.zalrabex.music90s.radio;

final class Radio77457$17 implements Runnable {
	final Radio77457 radio;
	final AudioItem item;

	Radio77457$17(Radio77457 r, AudioItem a) {
		super();
		this.radio = r;
		this.item = a;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.hideTrackInfo();
		// Saved before the fields are filled and before showingTrackInfo is set. The stored state
		// is therefore the one left by hideTrackInfo.
		this.radio.saveTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		// Only the item's own title and description are shown on this path.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
