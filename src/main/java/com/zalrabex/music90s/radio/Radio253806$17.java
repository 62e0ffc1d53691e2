/*
 * Shows dialog 2 with only the item's title and description, blanking every other track-info
 * field, much as Radio253806$16 does when it receives null.
 */
package com.zalrabex.music90s.radio;

final class Radio253806$17
implements Runnable {
    final Radio253806 radio;
    final AudioItem item;

    Radio253806$17(Radio253806 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio253806.clearTrackInfoTask(radio);
        Radio253806.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio253806.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
