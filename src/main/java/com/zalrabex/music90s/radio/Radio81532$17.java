package com.zalrabex.music90s.radio;

/**
 * Shows the dialog with only the item's title and description. Here access$5400 runs
 * before the fields are set.
 */
final class Radio81532$17 implements Runnable {

	final Radio81532 owner;
	final AudioItem item;
	
	Radio81532$17(Radio81532 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		Radio81532.access$5200(owner);
		Radio81532.access$5400(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio81532.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
