/*
 * Runnable that shows track-info dialog 2 without any lookup result: it removes dialog 3, clears
 * the task and pending item, and fills only title and description from the AudioItem, leaving
 * every other track-info field empty.
 */
package com.zalrabex.music90s.radio;

final class Radio85952$17 implements Runnable
{
    Radio85952$17(Radio85952 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio85952.clearTrackInfoTask(radio);
        Radio85952.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio85952.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

	final Radio85952 radio;
	final AudioItem item;
}
