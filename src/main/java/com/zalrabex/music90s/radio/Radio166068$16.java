package com.zalrabex.music90s.radio;

/* package */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio166068 activity;
    final AudioItem item;

    /* package */TrackInfoReadyCallback(final Radio166068 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null result shows empty strings for artist, album and year, not nulls.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoDialog();

        activity.showingTrackInfo = true;

        activity.removeTrackInfoDialog();
        activity.showDialog(2);
    }
}
