/*
 * Callback that fills the radio's track-info fields once a lookup returns, then shows dialog 2:
 * title and description always come from the item, and artist, album and year come from the
 * result, or are empty strings when the result is null. Dialog 3 is removed and the task cleared
 * first, and the pending item is cleared only after the fields are set.
 */
package com.zalrabex.music90s.radio;

final class Radio81528$16 implements TrackInfoCallback
{
    final com.zalrabex.music90s.radio.Radio81528 radio;
    final com.zalrabex.music90s.radio.AudioItem item;

    Radio81528$16(final com.zalrabex.music90s.radio.Radio81528 radio, final com.zalrabex.music90s.radio.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final com.zalrabex.music90s.radio.TrackInfo result)
    {
        this.radio.removeDialog(3);
        com.zalrabex.music90s.radio.Radio81528.clearTrackInfoTask(this.radio);

        this.radio.trackInfoTitle = this.item.title;
        if (result != null)
        {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Blanked in both cases, so no value from an earlier item remains.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        com.zalrabex.music90s.radio.Radio81528.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        com.zalrabex.music90s.radio.Radio81528.clearPendingTrackInfoItem(this.radio);
        this.radio.showDialog(2);
    }
}
