/*
 * Runnable that closes dialog 3, clears the task and pending item, then opens dialog 2 showing
 * only the item's title and description.
 */
package com.zalrabex.music90s.radio;

final class Radio77481$17 implements Runnable {

    final Radio77481 radio;
    final AudioItem item;

    Radio77481$17(Radio77481 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio77481.clearTrackInfoTask(radio);
        Radio77481.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // These fields are blanked so values from a previously shown track don't carry over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77481.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
