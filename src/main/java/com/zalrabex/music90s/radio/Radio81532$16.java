/*
 * Fills the owner's track-info fields for an item once its lookup returns, then swaps dialog 3 for
 * dialog 2 with showingTrackInfo set; title and description always come from the item, and the
 * shoutcast field is always blank.
 */
package com.zalrabex.music90s.radio;

final class Radio81532$16 implements TrackInfoCallback {

	final Radio81532 owner;
	final AudioItem item;
	
	Radio81532$16(Radio81532 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		owner.removeDialog(3);
		
		Radio81532.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;

		// The fields live on the owner, so a null lookup blanks these three rather than leaving
		// values from an earlier track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio81532.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// Cleared after the fields are filled, unlike in Radio81532$17.
		Radio81532.clearPendingTrackInfoItem(owner);
		owner.showDialog(2);	
	}	
}
