/*
 * Handles a track-info result for one AudioItem by closing dialog 3, clearing the task, filling
 * the activity's track-info fields and then showing dialog 2. Title and description come from the
 * item, while artist, album and year come from trackInfo, and the shoutcast field is blanked.
 */
package com.zalrabex.music90s.radio;

/* package */
final class Radio166068$16 implements TrackInfoCallback {
    final Radio166068 activity;
    final AudioItem item;

    /* package */Radio166068$16(final Radio166068 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        Radio166068.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // With no result, these are blanked so values from a previous track do not show.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Radio166068.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;

        Radio166068.clearPendingTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
