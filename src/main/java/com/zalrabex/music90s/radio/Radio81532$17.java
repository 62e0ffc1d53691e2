/*
 * Opens dialog 2 for one item without lookup data. Dialog 3 is removed, the task is cleared, and
 * artist, album, year and trackInfoShoutcast are set to empty strings. The scroll is then reset
 * and showingTrackInfo is set before showDialog(2).
 */
package com.zalrabex.music90s.radio;

/**
 * Shows the dialog with only the item's title and description. Here clearPendingTrackInfoItem runs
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
		
		Radio81532.clearTrackInfoTask(owner);
		Radio81532.clearPendingTrackInfoItem(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio81532.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
