/*
 * Track info callback holding one owner and one item. The item supplies title and description on
 * every call, while artist, album and year come from the TrackInfo when one arrives.
 */
package com.zalrabex.music90s.radio;

/**
 * Removes dialog 3, fills the owner's track info fields from the item and lookup result, then
 * shows dialog 2.
 */
final class Radio112561$16 implements TrackInfoCallback {
    final Radio112561 owner;
    final AudioItem item;
    
    Radio112561$16(Radio112561 _owner, AudioItem _item)
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Radio112561.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112561.resetTrackInfoScroll(owner);
        // showingTrackInfo is set before the dialog is requested.
        owner.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled and before showDialog(2).
        Radio112561.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
