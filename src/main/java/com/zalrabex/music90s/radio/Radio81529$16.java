/*
 * Callback that closes dialog 3, fills the radio's track-info fields from the item and the result,
 * clears the pending task and item, sets showingTrackInfo and opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81529$16 implements TrackInfoCallback {
    final Radio81529 radio;
    final AudioItem item;

    Radio81529$16(Radio81529 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        Radio81529.clearTrackInfoTask(radio);
        radio.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year left blank and only the
        // title and description taken from the item.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio81529.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio81529.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
