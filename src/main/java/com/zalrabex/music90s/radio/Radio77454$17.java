package com.zalrabex.music90s.radio;

final class Radio77454$17 implements Runnable {
    final Radio77454 radio;
    final AudioItem item;

    Radio77454$17(Radio77454 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same path as the track info callback but without any track data: only station title and
        // description are filled.
        radio.removeDialog(3);
        Radio77454.clearTrackInfoTask(radio);
        Radio77454.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // Cleared so dialog 2 shows nothing left from an earlier station.
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77454.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
