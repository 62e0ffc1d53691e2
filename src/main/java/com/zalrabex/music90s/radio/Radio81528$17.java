/*
 * Runnable for one radio and item that shows dialog 2 with only the item's title and description,
 * leaving every other track-info field blank, after removing dialog 3 and clearing the track-info
 * task and pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio81528$17 implements Runnable
{
    final com.zalrabex.music90s.radio.Radio81528 radio;
    final com.zalrabex.music90s.radio.AudioItem item;

    Radio81528$17(final com.zalrabex.music90s.radio.Radio81528 radio, final com.zalrabex.music90s.radio.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        com.zalrabex.music90s.radio.Radio81528.clearTrackInfoTask(this.radio);
        // Here the pending item is cleared before the fields are assigned, unlike the result callback.
        com.zalrabex.music90s.radio.Radio81528.clearPendingTrackInfoItem(this.radio);

        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        com.zalrabex.music90s.radio.Radio81528.resetTrackInfoScroll(this.radio);
        // The flag is set before showDialog, the same order as in the result callback.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
