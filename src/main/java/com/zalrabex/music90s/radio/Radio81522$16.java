/*
 * Callback that fills the radio's track-info fields for one track and opens the info dialog. It
 * removes dialog 3, clears the radio's pending task and item, takes the title and URI from the
 * track and artist, album and year from the result, resets the scroll, sets showingTrackInfo, then
 * shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81522$16 implements TrackInfoCallback
{
    final Radio81522  radio;
    final AudioItem   track;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog (3);
        Radio81522.clearTrackInfoTask (radio);
        radio.trackInfoTitle = track.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, and the description shows the track's URI
        // rather than text from the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.uri;
        Radio81522.resetTrackInfoScroll (radio);
        radio.showingTrackInfo = true;
        Radio81522.clearPendingTrackInfoItem (radio);
        radio.showDialog(2);
    }

    Radio81522$16(Radio81522 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }
}
