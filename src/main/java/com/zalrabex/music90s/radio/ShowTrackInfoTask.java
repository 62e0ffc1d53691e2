package com.zalrabex.music90s.radio;

/**
 * Unlike TrackInfoLoadCallback, this prepares the dialog before setting fields and never uses
 * looked-up info.
 */
final class ShowTrackInfoTask implements Runnable {
	final Radio207702 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio207702 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.prepareTrackInfoDialog();
		// Only the title and description are known here
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Update then show the view
		radio.updateTrackInfo();
		//Show the track info dialog
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
