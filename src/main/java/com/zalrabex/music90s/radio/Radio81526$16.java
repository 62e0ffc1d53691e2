/*
 * Fills the track-info fields of a Radio81526 from one AudioItem and a lookup result, then
 * replaces dialog 3 with dialog 2. Title and description come from the item; artist, album and
 * year come from the result or are blanked when it is null, and the shoutcast field is blanked in
 * both cases.
 */
package com.zalrabex.music90s.radio;

final class Radio81526$16
        implements TrackInfoCallback {
    final Radio81526 radio;
    final AudioItem item;

    Radio81526$16(Radio81526 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio81526.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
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
        Radio81526.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled.
        Radio81526.clearPendingTrackInfoItem(this.radio);
        this.radio.showDialog(2);
    }
}
