/*
 * Callback that closes dialog 3, calls clearTrackInfoTask and clearPendingTrackInfoItem, fills the
 * activity's track-info fields from the item and the lookup result, and opens dialog 2 to show
 * them.
 */
package com.zalrabex.music90s.radio;

final class Radio77452$16 implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio77452.clearTrackInfoTask(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier lookup are not
        // shown with this item.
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio77452.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77452.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }

    final Radio77452 radio;
    final AudioItem audioItem;

    Radio77452$16(Radio77452 activity, AudioItem item)
    {
        radio = activity;
        audioItem = item;
    }
}
