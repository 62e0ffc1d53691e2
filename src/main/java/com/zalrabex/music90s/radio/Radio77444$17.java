/*
 * Runnable bound to one radio and item that replaces dialog 3 with dialog 2 after clearing the
 * lookup task and the pending item.
 */
package com.zalrabex.music90s.radio;

/**
 * Shows dialog 2 for an item without looked-up track info, using only the item's title and
 * description.
 */
final class Radio77444$17
implements Runnable {
    final Radio77444 radio;
    final AudioItem item;

    Radio77444$17(Radio77444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio77444.clearTrackInfoTask(this.radio);
        // The pending item is cleared before the fields are written, the reverse of Radio77444$16.
        Radio77444.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and comment are always empty here, unlike Radio77444$16.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll reset and showingTrackInfo follow the field writes, so dialog 2 opens on this
        // item's title and description.
        Radio77444.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
