/*
 * Fills the track info fields of a Radio77451 from a TrackInfo lookup for one AudioItem, then
 * calls showDialog(2).
 */
package com.zalrabex.music90s.radio;

final class Radio77451$16 implements TrackInfoCallback {
    final Radio77451 radio;
    final AudioItem item;

    Radio77451$16(Radio77451 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio77451.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // With no result, artist, album and year are set to empty strings so that no earlier
        // track's values stay behind; title and description always come from the item.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77451.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77451.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
