package com.zalrabex.music90s.radio;

final class Radio81519$17 implements Runnable {
    final Radio81519 radio;
    final AudioItem item;

    Radio81519$17(Radio81519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio81519.clearTrackInfoTask(radio);
        // Here the pending item is cleared before the fields are filled. Only the item's title and
        // description are shown, and the details are left blank.
        Radio81519.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle    = item.title;
        radio.trackInfoArtist   = "";
        radio.trackInfoAlbum    = "";
        radio.trackInfoYear     = "";
        radio.trackInfoShoutcast    = "";
        radio.trackInfoDescription = item.description;
        Radio81519.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
