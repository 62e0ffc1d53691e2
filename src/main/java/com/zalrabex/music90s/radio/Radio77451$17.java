/*
 * Does what the TrackInfoCallback in Radio77451$16 does when it gets no result: title and
 * description come from the item, every other track info field is emptied, and then showDialog(2)
 * is called.
 */
package com.zalrabex.music90s.radio;

final class Radio77451$17 implements Runnable {
    final Radio77451 radio;
    final AudioItem item;

    Radio77451$17(Radio77451 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio77451.clearTrackInfoTask(radio);
        Radio77451.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77451.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
