/*
 * Track-info callback that closes dialog 3, fills the Radio165823 track fields from the item and
 * the result, then opens dialog 2 to show them.
 */
package com.zalrabex.music90s.radio;

final class Radio165823$16 implements TrackInfoCallback {
    final Radio165823 radio;
    final AudioItem item;

    Radio165823$16(Radio165823 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio165823.clearTrackInfoTask(radio);
        radio.trackTitle = item.title;
        // With a null result artist, album and year become empty strings, so the dialog never
        // reads null.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio165823.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio165823.clearPendingTrackInfoItem(radio);
        // Shown last, after every field and the scroll position are set.
        radio.showDialog(2);
    }
}
