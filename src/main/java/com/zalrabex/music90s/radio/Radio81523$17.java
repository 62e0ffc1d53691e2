/*
 * Shows track info dialog 2 for one item with just its title and description, blanking the artist,
 * album, year and shoutcast fields.
 */
package com.zalrabex.music90s.radio;

final class Radio81523$17 implements Runnable {
    final Radio81523 radio;
    final AudioItem item;
    Radio81523$17(Radio81523 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and clears the task and pending item before the fields are set.
        radio.removeDialog(3);
        Radio81523.clearTrackInfoTask(radio);
        Radio81523.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio81523.resetTrackInfoScroll(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }

}
