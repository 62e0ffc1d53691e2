/*
 * Track info callback for one item: it closes dialog 3, clears the task and the pending item,
 * fills the radio's track info fields from the result and the item, then shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77480$16 implements TrackInfoCallback
{
    final Radio77480 radio;

    final AudioItem item;

    Radio77480$16(Radio77480 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio77480.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, year and album set to empty strings
        // beside the item's title and uri.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.uri;
        Radio77480.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77480.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
