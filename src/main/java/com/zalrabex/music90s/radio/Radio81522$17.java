/*
 * Runnable that opens the track-info dialog for one track without looked-up details: the title and
 * URI come from the track and artist, album, year and Shoutcast fields are empty, matching the
 * null-result case of Radio81522$16.
 */
package com.zalrabex.music90s.radio;

final class Radio81522$17 implements Runnable
{
    final Radio81522  radio;
    final AudioItem   track;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio81522.clearTrackInfoTask(radio);
        // The pending item is cleared here before the fields are filled, while Radio81522$16
        // clears it after setting showingTrackInfo.
        Radio81522.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.uri;
        Radio81522.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio81522$17(Radio81522 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }
}
