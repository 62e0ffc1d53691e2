/*
 * Shows dialog 2 for one audio item with only its title and description, blanking artist, album,
 * year and shoutcast, after removing dialog 3 and clearing the task and pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio165827$17
    implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio165827.clearTrackInfoTask(radio);
        // The pending item is cleared before the fields are set, the reverse of Radio165827$16,
        // but the fields end up the same.
        Radio165827.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165827.resetTrackInfoScroll(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }

    Radio165827$17(Radio165827 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio165827 radio;
    final AudioItem item;
}
