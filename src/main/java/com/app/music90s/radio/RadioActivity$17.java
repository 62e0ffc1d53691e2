/*
 * Runnable that closes dialog 3, clears the pending task and item, and then shows dialog 2 with
 * only the item's title and description.
 */
package com.app.music90s.radio;

final class RadioActivity$17 implements Runnable {

	final AudioItem item;

	final RadioActivity owner;

	RadioActivity$17(RadioActivity activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
    {
        // Same result as RadioActivity$16 with null track info, but clearPendingTrackInfoItem runs before the
        // fields are set.
        owner.removeDialog(3);
        RadioActivity.clearTrackInfoTask(owner);
        RadioActivity.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so nothing from a previous item carries
        // over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        RadioActivity.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
