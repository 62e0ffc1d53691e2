/*
 * Handles a track-info lookup for one item by closing dialog 3, filling the activity's track-info
 * fields from the result, or with empty strings when none came back, and then opening dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77472$16 implements TrackInfoCallback  {
	final Radio77472 activity;
	final AudioItem item;

    Radio77472$16(final Radio77472 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Radio77472.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the title and description taken from the
		// item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
        }
        else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio77472.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// The pending item is cleared before showDialog.
		Radio77472.clearPendingTrackInfoItem(activity);
		activity.showDialog(2);
	}
}
