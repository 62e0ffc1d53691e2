/*
 * Callback that fills the radio's track info fields from a lookup result for one item, then shows
 * dialog 2 after closing dialog 3 and clearing the task.
 */
package com.zalrabex.music90s.radio;

final class Radio81523$16 implements TrackInfoCallback {
    final Radio81523 radio;
    final AudioItem item;

    Radio81523$16(Radio81523 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio81523.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than keeping values from an earlier item.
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio81523.resetTrackInfoScroll(radio);
        radio.trackInfoShowing = true;
        Radio81523.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }

}
