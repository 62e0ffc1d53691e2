package com.zalrabex.music90s.radio;

/**
 * Fills the info fields of Radio77444 from the received track info, then shows dialog 2 in place
 * of dialog 3.
 */
final class Radio77444InfoCallback
implements TrackInfoCallback {
    final Radio77444 radio;
    final AudioItem item;

    Radio77444InfoCallback(Radio77444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio77444.access$5200(this.radio);
        this.radio.infoTitle = this.item.title;
        // A null info yields empty strings, never nulls, for artist, album and year.
        if (info != null) {
            this.radio.infoArtist = info.artist;
            this.radio.infoAlbum = info.album;
            this.radio.infoYear = info.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        // The comment is always cleared, and the description always comes from the item.
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
        Radio77444.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio77444.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
