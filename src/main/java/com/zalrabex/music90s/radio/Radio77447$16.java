/*
 * Fills the activity's track-info fields from the item and result, then shows dialog 2 after
 * removing dialog 3 and clearing the task and pending item; a null result leaves artist, album and
 * year empty, and shoutcast is always cleared.
 */
package com.zalrabex.music90s.radio;

final class Radio77447$16 implements TrackInfoCallback {
	final Radio77447 activity;
	final AudioItem item;

	Radio77447$16(Radio77447 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Radio77447.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio77447.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Radio77447.clearPendingTrackInfoItem(activity);
		activity.showDialog(2);
	}

}
