package com.zalrabex.music90s.radio;

/**
 * Sets the same fields as Radio266258$16 without a lookup result, so only name and description are
 * filled. clearPendingTrackInfoItem runs earlier here, before the fields change.
 */
final class Radio266258$17 implements Runnable {
    final Radio266258 radio;
    final AudioItem item;

    Radio266258$17(Radio266258 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio266258.clearTrackInfoTask(radio);
        Radio266258.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio266258.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
