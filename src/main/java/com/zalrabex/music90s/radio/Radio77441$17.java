/*
 * Fallback that closes dialog 3, clears the task and opens dialog 2 showing only the item's title
 * and description.
 */
package com.zalrabex.music90s.radio;

final class Radio77441$17 implements Runnable {
    Radio77441$17(Radio77441 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio77441.clearTrackInfoTask(this.radio);
        // Unlike the track-info callback, clearPendingTrackInfoItem runs here before the fields are
        // filled, and resetTrackInfoScroll runs afterwards.
        Radio77441.clearPendingTrackInfoItem(this.radio);
        this.radio.infoTitle = this.item.title;
        // Emptying artist, album, year and shoutcast keeps values from an earlier item from
        // showing in the dialog.
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        Radio77441.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    private final Radio77441 radio;
    private final AudioItem item ;
}
