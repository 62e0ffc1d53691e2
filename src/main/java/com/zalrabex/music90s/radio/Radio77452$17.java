/*
 * Runnable that shows the item's track info without any lookup result. It closes dialog 3, takes
 * title and description from the item, blanks artist, album, year and shoutcast, and opens dialog
 * 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77452$17
    implements Runnable
{
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio77452.clearTrackInfoTask(radio);
        Radio77452.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio77452.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio77452 radio;
    final AudioItem audioItem;

    Radio77452$17(Radio77452 activity, AudioItem item)
    {
        radio = activity;
        audioItem = item;
    }
}
