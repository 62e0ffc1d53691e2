/*
 * When track info arrives, the dialog with id 3 is closed and the pending task and item are
 * cleared. The title and description are taken from the item, and artist, album and year from the
 * info. Then the dialog with id 2 is shown.
 */
package com.zalrabex.music90s.radio;

final class Radio77460$16 implements TrackInfoCallback {
    final Radio77460 radio;
    final AudioItem item;

    Radio77460$16(Radio77460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio77460.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77460.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77460.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
