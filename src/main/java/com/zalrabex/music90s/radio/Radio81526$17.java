/*
 * Shows the track-info dialog for one AudioItem of a Radio81526 without a lookup: dialog 3 is
 * removed and the task dropped, title and description come from the item, artist, album, year and
 * shoutcast are blanked, and dialog 2 is shown.
 */
package com.zalrabex.music90s.radio;

final class Radio81526$17
        implements Runnable {
    final Radio81526 radio;
    final AudioItem item;

    Radio81526$17(Radio81526 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info callback but with no lookup result. Here clearPendingTrackInfoItem
        // runs before the fields are filled.
        this.radio.removeDialog(3);
        Radio81526.clearTrackInfoTask(this.radio);
        Radio81526.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio81526.resetTrackInfoScroll(this.radio);
        // Set before showDialog, as in the callback path.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
