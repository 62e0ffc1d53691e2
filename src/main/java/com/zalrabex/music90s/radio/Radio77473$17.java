/*
 * Runnable form of the no-result path. It removes dialog 3 and clears the lookup task and the
 * pending item. It then fills the radio's fields from the item alone, with artist, album, year and
 * trackInfoShoutcast empty, resets the scroll and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

// Runnable showing the track info dialog without artist, album and year
final class Radio77473$17 implements Runnable {
    final Radio77473 radio;
    final AudioItem item;

    Radio77473$17(Radio77473 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This matches the callback's null-info path but runs as a Runnable. Dialog 3 is removed
        // first.
        radio.removeDialog(3);
        // Both the task and the pending item are cleared before any field is written.
        Radio77473.clearTrackInfoTask(radio);
        Radio77473.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // Blanked so values from an earlier track do not appear in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77473.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
