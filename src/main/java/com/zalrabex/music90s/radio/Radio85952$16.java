/*
 * Callback for a track-info lookup on one AudioItem: it removes dialog 3, clears the task and
 * pending item held by the Radio85952, takes title and description from the item and artist, album
 * and year from the result, resets the scroll and marks track info as shown.
 */
package com.zalrabex.music90s.radio;

/**
 * This fills the track-info fields and then shows dialog 2. A null trackInfo leaves artist, album
 * and year empty rather than null.
 */
final class Radio85952$16 implements TrackInfoCallback
{
    Radio85952$16(Radio85952 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio85952.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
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
        // The shoutcast field is emptied on this path whatever the lookup returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio85952.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio85952.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }

	final Radio85952 radio;
	final AudioItem item;
}
