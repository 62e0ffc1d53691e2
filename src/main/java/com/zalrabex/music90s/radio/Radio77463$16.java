/*
 * Applies a TrackInfo lookup result for one item to the radio and opens dialog 2. Dialog 3 is
 * removed and the lookup task cleared first. The title and description come from the item, artist,
 * album and year come from the result, and trackInfoShoutcast is always emptied.
 */
package com.zalrabex.music90s.radio;

final class Radio77463$16 implements TrackInfoCallback
{
    final Radio77463 radio;
    final AudioItem item;

    Radio77463$16(Radio77463 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio77463.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are assigned before the dialog is shown, since it is built from them.
        Radio77463.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, whereas Radio77463$17 clears
        // it before.
        Radio77463.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
