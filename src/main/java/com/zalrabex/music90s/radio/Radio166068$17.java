/*
 * Shows dialog 2 for one AudioItem when there is no looked-up info. It closes dialog 3, clears the
 * task and the pending item, and fills the track-info fields from the item's title and
 * description, leaving the rest blank.
 */
package com.zalrabex.music90s.radio;

/* package */
final class Radio166068$17 implements Runnable {
    final Radio166068 activity;
    final AudioItem item;

    /* package */Radio166068$17(final Radio166068 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Radio166068.clearTrackInfoTask(activity);
        // Unlike the callback path, the pending item is cleared before the fields are filled in.
        Radio166068.clearPendingTrackInfoItem(activity);

        activity.trackInfoTitle = item.title;
        // Blank because there is no result to take them from.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Radio166068.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
