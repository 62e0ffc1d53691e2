/*
 * Shows the track-info dialog without any lookup result: closes dialog 3, clears the task and
 * pending item, takes title and description from the item, blanks artist, album, year and
 * shoutcast, then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165791$17 implements Runnable {
    final Radio165791 radio;
    final AudioItem item;

    Radio165791$17(Radio165791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio165791.clearTrackInfoTask(radio);
        Radio165791.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165791.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
