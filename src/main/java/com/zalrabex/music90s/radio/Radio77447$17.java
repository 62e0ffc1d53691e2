/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank, after removing dialog 3 and clearing the task and pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio77447$17 implements Runnable {
	final Radio77447 activity;
	final AudioItem item;

	Radio77447$17(Radio77447 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio77447.clearTrackInfoTask(activity);
		Radio77447.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio77447.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	} 
	
}
