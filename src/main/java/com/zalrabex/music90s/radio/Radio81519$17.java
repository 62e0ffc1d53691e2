package com.zalrabex.music90s.radio;

final class Radio81519$17 implements Runnable {
    final Radio81519 this$0;
    final AudioItem item;

    Radio81519$17(Radio81519 radio81519, AudioItem audioitem) {
        this$0 = radio81519;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio81519.clearTrackInfoTask(this$0);
        // Here the pending item is cleared before the fields are filled. Only the item's title and
        // description are shown, and the details are left blank.
        Radio81519.clearPendingTrackInfoItem(this$0);
        this$0.trackInfoTitle    = item.title;
        this$0.trackInfoArtist   = "";
        this$0.trackInfoAlbum    = "";
        this$0.trackInfoYear     = "";
        this$0.trackInfoShoutcast    = "";
        this$0.trackInfoDescription = item.description;
        Radio81519.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
