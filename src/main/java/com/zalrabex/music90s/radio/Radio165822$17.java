package com.zalrabex.music90s.radio;

final
class Radio165822$17 implements Runnable {
    final Radio165822 radio;
    final AudioItem item;
    Radio165822$17(Radio165822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Track fields are blanked here, unlike in the track-info callback, where the artist,
        // album and year are copied when available.
        radio.removeDialog(3);
        Radio165822.clearTrackInfoTask(radio);
        Radio165822.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165822.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
