package com.zalrabex.music90s.radio;

/**
 * Fills the radio's info fields from the lookup result and opens the track info dialog.
 */
final class Radio266258$16 implements TrackInfoCallback {
    final Radio266258 radio;
    final AudioItem item;

    Radio266258$16(Radio266258 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(R.id.DIALOG_TRACK_INFO_LOOKUP);
        Radio266258.access$5200(radio);
        radio.infoName = item.name;
        // A null result blanks artist, title and album so they don't show values from an earlier
        // track.
        if (info != null) {
            radio.infoArtist = info.artist;
            radio.infoTitle = info.title;
            radio.infoAlbum = info.album;
        } else {
            radio.infoArtist = "";
            radio.infoTitle = "";
            radio.infoAlbum = "";
        }
        radio.infoExtra = "";
        radio.infoDescription = item.description;
        Radio266258.access$5000(radio);
        // Set after all fields are filled and before showDialog.
        radio.trackInfoReady = true;
        Radio266258.access$5400(radio);
        radio.showDialog(R.id.DIALOG_TRACK_INFO);
    }
}
