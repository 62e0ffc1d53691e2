package com.zalrabex.music90s.radio;

// Radio track (list) info
final class Radio112563$17 implements Runnable {
    final Radio112563 radio;
	final AudioItem item;

	Radio112563$17(Radio112563 radio, AudioItem audioItem) {
		this.radio = radio;
        item = audioItem;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Radio112563.clearTrackInfoTask(radio);
		// Artist, album and year are always blank here. Unlike the TrackInfoCallback path,
		// clearPendingTrackInfoItem runs before the fields are set.
		Radio112563.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";			
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112563.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
