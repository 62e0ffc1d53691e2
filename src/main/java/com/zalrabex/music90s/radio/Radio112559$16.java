/*
 * Callback run when a track info lookup for one item completes. It closes dialog 3, drops the
 * lookup task, fills the owner's trackInfo fields from the item and the result, and opens dialog
 * 2.
 */
package com.zalrabex.music90s.radio;

final class Radio112559$16 implements TrackInfoCallback
{
final Radio112559 radio;
final AudioItem item;

Radio112559$16(Radio112559 radio, AudioItem item)
{
	this.radio = radio;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info)
{
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3); 
    Radio112559.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    // A null info still opens the dialog, with blank fields so values from a previous track don't
    // show.
    if (info != null)
    {
        radio.trackInfoArtist = info.artist;
        radio.trackInfoAlbum = info.album;
        radio.trackInfoYear = info.year;
    }
    else
    {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
    }
    // Shoutcast is blanked whatever the result, since neither the item nor the TrackInfo supplies
    // it here.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The views are updated after every field is set so the dialog shows this item.
    Radio112559.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    // The pending item is cleared only after all the fields are set.
    Radio112559.clearPendingTrackInfoItem(radio);
    radio.showDialog(2); 
}

};
