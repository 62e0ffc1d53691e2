package com.zalrabex.music90s.radio;

/* package */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio166068 activity;
    final AudioItem item;

    /* package */ShowTrackInfoRunnable(final Radio166068 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.clearTrackInfo();
        // Unlike the callback path, the track info dialog is removed before the fields are filled
        // in.
        activity.removeTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoDialog();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
