/*
 * Opens dialog 2 for an item with only its title and uri, leaving artist, year, album and the
 * shoutcast field empty.
 */
package com.zalrabex.music90s.radio;

final class Radio77480$17
    implements Runnable
{

    final Radio77480 radio;

    final AudioItem item;

    Radio77480$17(Radio77480 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio77480.clearTrackInfoTask(radio);
        // The task and the pending item are cleared before the fields are set, so no other path
        // can pick this item up meanwhile.
        Radio77480.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.uri;
        Radio77480.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
