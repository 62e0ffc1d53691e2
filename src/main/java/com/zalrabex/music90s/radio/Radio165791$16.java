/*
 * Fills the track-info fields when a lookup returns: closes dialog 3, clears the task and pending
 * item, copies title and description from the item and artist, album and year from the result,
 * clears the shoutcast field, and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165791$16 implements TrackInfoCallback {
    final Radio165791 radio;
    final AudioItem item;

    Radio165791$16(Radio165791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills the track info fields and shows the track info dialog
     * @param trackInfo Retrieved info or null
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio165791.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165791.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio165791.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
