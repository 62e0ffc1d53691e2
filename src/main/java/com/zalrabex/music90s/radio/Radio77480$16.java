package com.zalrabex.music90s.radio;

/**
 * Replaces dialog 3 with dialog 2 once lookup finishes.
 */
final class Radio77480$16 implements TrackInfoCallback
{
    final Radio77480 radio;

    final AudioItem val$item;

    Radio77480$16(Radio77480 radio1, AudioItem audioitem)
    {
        radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio77480.clearTrackInfoTask(radio);
        radio.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, showing only the item's title and source with
        // blank track fields.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoYear = trackinfo.year;
            radio.trackInfoAlbum = trackinfo.album;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.uri;
        Radio77480.resetTrackInfoScroll(radio);
        // Set only after all info fields are filled.
        radio.showingTrackInfo = true;
        Radio77480.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
