package com.zalrabex.music90s.radio;

final class Radio81519$16 implements TrackInfoCallback {

    final Radio81519 this$0;
    final AudioItem item;

    Radio81519$16(Radio81519 radio81519, AudioItem audioitem) {
        this$0 = radio81519;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio81519.clearTrackInfoTask(this$0);
        this$0.trackInfoTitle = item.title;
        // With no details, the artist, album and year are blanked so values from the previous
        // track are not shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear    = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist   = "";
            this$0.trackInfoAlbum    = "";
            this$0.trackInfoYear     = "";
        }
        this$0.trackInfoShoutcast    = "";
        this$0.trackInfoDescription = item.description;
        // The fields are assigned before the scroll is reset. Dialog
        // 3 is removed before dialog 2 is shown.
        Radio81519.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Radio81519.clearPendingTrackInfoItem(this$0);
        this$0.showDialog(2);
    }
}
