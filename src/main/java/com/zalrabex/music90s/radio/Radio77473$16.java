/*
 * Applies a TrackInfo result for one item to Radio77473. The task is cleared, and the item's title
 * and description and the result's artist, album and year are stored. The scroll is reset and
 * showingTrackInfo set before dialog 2 is shown, so every field holds this track's values when it
 * opens.
 */
package com.zalrabex.music90s.radio;

// Callback after fetching track info; fills the track info fields
// and shows the dialog.
final class Radio77473$16 implements TrackInfoCallback {
    final Radio77473 radio;
    final AudioItem item;

    Radio77473$16(Radio77473 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Set track info fields in Radio77473 and create the dialog
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        radio.removeDialog(3);
        Radio77473.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // With null info, artist, album and year are blanked, so values from an earlier track are
        // not shown.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared for this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77473.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // Cleared after the fields are written; Radio77473$17 clears it before them.
        Radio77473.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
