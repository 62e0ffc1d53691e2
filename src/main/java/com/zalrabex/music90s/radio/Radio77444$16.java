/*
 * Completion step of a track-info lookup: the task is cleared first, the fields are filled, and
 * only then are the scroll reset, showingTrackInfo set and the pending item cleared.
 */
package com.zalrabex.music90s.radio;

/**
 * Fills the info fields of Radio77444 from the received track info, then shows dialog 2 in place
 * of dialog 3.
 */
final class Radio77444$16
implements TrackInfoCallback {
    final Radio77444 radio;
    final AudioItem item;

    Radio77444$16(Radio77444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio77444.clearTrackInfoTask(this.radio);
        // The title comes from the captured item even when info is null.
        this.radio.trackInfoTitle = this.item.title;
        // A null info yields empty strings, never nulls, for artist, album and year.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The comment is always cleared, and the description always comes from the item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio77444.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        // Cleared after the flag is set, whereas Radio77444$17 clears it before writing any field.
        Radio77444.clearPendingTrackInfoItem(this.radio);
        // All fields are assigned before this call, so dialog 2 opens with this item's values.
        this.radio.showDialog(2);
    }
}
