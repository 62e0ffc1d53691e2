/*
 * Callback for one AudioItem's track-info lookup. It removes dialog 3 and clears the running task,
 * then fills the radio's track-info fields from the item's title and description and from the
 * lookup result. Dialog 2 is shown last, after showingTrackInfo is set and the pending item is
 * cleared.
 */
package com.zalrabex.music90s.radio;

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
        radio.removeDialog(3);
        Radio266258.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, year and album so they don't show values from an earlier
        // track.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoYear = info.year;
            radio.trackInfoAlbum = info.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        // The shoutcast field is always blanked here, whatever the lookup returns.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio266258.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // Cleared after the fields are filled, just before the dialog is shown.
        Radio266258.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
