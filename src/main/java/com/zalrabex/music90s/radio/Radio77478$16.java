/*
 * Receives a track lookup result for one audio item, removes dialog 3, and fills the activity's
 * track-info fields: title and description come from the item, artist, album and year from the
 * result, or empty strings when the result is null. It then marks track info as shown and opens
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77478$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio77478.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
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
        // Cleared on every call, whether or not a result arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77478.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77478.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }

    final Radio77478 radio;
    final AudioItem item;

    Radio77478$16(Radio77478 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
