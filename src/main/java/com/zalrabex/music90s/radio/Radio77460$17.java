/*
 * Shows track info with no lookup. The dialog with id 3 is closed, the title and description come
 * from the item, every other field is cleared, and the dialog with id 2 is opened.
 */
package com.zalrabex.music90s.radio;

final class Radio77460$17 implements Runnable {
    final Radio77460 radio;
    final AudioItem item;

    Radio77460$17(Radio77460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio77460.clearTrackInfoTask(radio);
        // The pending item is cleared before the fields are set.
        Radio77460.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // These empty strings match what Radio77460$16 sets when it gets null info.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77460.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
