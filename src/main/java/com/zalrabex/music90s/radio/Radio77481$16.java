/*
 * Callback that closes dialog 3, clears the track-info task, fills the radio's track-info fields
 * from the captured item and the returned track, then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77481$16 implements TrackInfoCallback {

    final Radio77481 radio;
    final AudioItem item;

    Radio77481$16(Radio77481 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        Radio77481.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null track blanks artist, album and year, so values from an earlier track don't carry
        // over and only the item's title and description remain.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77481.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77481.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
