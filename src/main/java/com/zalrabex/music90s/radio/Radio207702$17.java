package com.zalrabex.music90s.radio;

/**
 * Unlike TrackInfoCallback, this clears the pending item before setting fields and never uses
 * looked-up info.
 */
final class Radio207702$17 implements Runnable {
	final Radio207702 radio;
	final AudioItem item;
	
	Radio207702$17(Radio207702 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio207702.clearTrackInfoTask(radio);
		Radio207702.clearPendingTrackInfoItem(radio);
		// Only the title and description are known here
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Update then show the view
		Radio207702.resetTrackInfoScroll(radio);
		//Show the track info dialog
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
