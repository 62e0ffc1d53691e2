/*
 * Runnable that opens dialog 2 for an item with no lookup result. Title and description come from
 * the item, and the lookup task and pending item are dropped first.
 */
package com.zalrabex.music90s.radio;

final class Radio112559$17 implements Runnable
{
private final Radio112559 radio;
private final AudioItem item;

Radio112559$17(Radio112559 radio, AudioItem item)
{
    this.radio = radio;
    this.item = item;
}

@Override
public final void run()
{
    radio.removeDialog(3); 
    Radio112559.clearTrackInfoTask(radio);
    Radio112559.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;

    // No info was fetched, so these fields are cleared to stop the previous track's values from
    // showing.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio112559.resetTrackInfoScroll(radio);
    // Set just before showDialog(2), after every field is filled.
    radio.showingTrackInfo = true;
    radio.showDialog(2); 
}

}
