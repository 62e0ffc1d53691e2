/*
 * Shows fetched track info for one AudioItem: it removes dialog 3, clears the task, fills the
 * radio's trackInfo fields from the item's title and description and the result's artist, album
 * and year, then marks track info as showing and opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81530$16 implements TrackInfoCallback {
    final Radio81530 radio;
    final AudioItem item;

    Radio81530$16(Radio81530 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio81530.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio81530.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio81530.clearPendingTrackInfoItem(this.radio);
        this.radio.showDialog(2);
    }
}
