/*
 * Shows track info for one AudioItem without fetched details: after removing dialog 3 and clearing
 * the task and pending item, only the item's title and description are filled and every other
 * field is blank before dialog 2 opens.
 */
package com.zalrabex.music90s.radio;

final class Radio81530$17 implements Runnable {
    final Radio81530 radio;
    final AudioItem item;

    Radio81530$17(Radio81530 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio81530.clearTrackInfoTask(this.radio);
        Radio81530.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio81530.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
