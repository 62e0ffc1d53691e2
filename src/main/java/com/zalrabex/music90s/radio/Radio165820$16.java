/*
 * Fills the radio's track-info fields for one item from a looked-up TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165820$16 implements TrackInfoCallback {
    final Radio165820 radio;
    final AudioItem item;
    
    Radio165820$16(final Radio165820 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio165820.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with blank artist, album and year; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio165820.resetTrackInfoScroll(this.radio);
        // The info is flagged as showing and the pending item cleared before dialog 2 is opened.
        this.radio.showingTrackInfo = true;
        Radio165820.clearPendingTrackInfoItem(this.radio);
        this.radio.showDialog(2);
    }
}
