/*
 * Runnable that shows dialog 2 for the item with no looked-up details: it closes dialog 3, clears
 * the task and the pending item, sets only the title and description from the item and blanks the
 * rest.
 */
package com.zalrabex.music90s.radio;

final class Radio81529$17 implements Runnable {
    final Radio81529 radio;
    final AudioItem item;

    Radio81529$17(Radio81529 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio81529.clearTrackInfoTask(radio);
        Radio81529.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio81529.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
