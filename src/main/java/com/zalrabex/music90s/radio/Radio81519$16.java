/*
 * Fills the radio's track info fields for one item when a TrackInfo arrives, then swaps the
 * waiting dialog for the track info dialog.
 */
package com.zalrabex.music90s.radio;

final class Radio81519$16 implements TrackInfoCallback {

    final Radio81519 radio;
    final AudioItem item;

    Radio81519$16(Radio81519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio81519.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Title and description always come from the item, and the shoutcast field is always
        // blank; a null trackInfo blanks artist, album and year.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear    = trackInfo.year;
        }
        else {
            radio.trackInfoArtist   = "";
            radio.trackInfoAlbum    = "";
            radio.trackInfoYear     = "";
        }
        radio.trackInfoShoutcast    = "";
        radio.trackInfoDescription = item.description;
        // The fields are assigned before the scroll is reset. Dialog
        // 3 is removed before dialog 2 is shown.
        Radio81519.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio81519.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
