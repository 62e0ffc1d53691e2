/*
 * Shows track info for one audio item without a lookup result: it removes dialog 3, clears the
 * task and pending item, fills title and description from the item with the other fields empty,
 * and opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77478$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio77478.clearTrackInfoTask(radio);
        Radio77478.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77478.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio77478 radio;
    final AudioItem item;

    Radio77478$17(Radio77478 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
