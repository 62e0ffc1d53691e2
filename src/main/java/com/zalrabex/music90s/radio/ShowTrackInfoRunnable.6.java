package com.zalrabex.music90s.radio;

/**
 * Shows the dialog with only the item's title and description. Here prepareTrackInfoDialog runs
 * before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Radio81532 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio81532 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
