/*
 * Opens dialog 2 for one item without any lookup result. It removes dialog 3 and clears the lookup
 * task and the pending item. It then sets the title and description from the item and blanks
 * artist, album, year and trackInfoShoutcast.
 */
package com.zalrabex.music90s.radio;

final class Radio77463$17 implements Runnable
{
    final Radio77463 radio;
    final AudioItem item;

    Radio77463$17(Radio77463 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio77463.clearTrackInfoTask(radio);
        Radio77463.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77463.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
