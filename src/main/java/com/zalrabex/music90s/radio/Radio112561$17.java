/*
 * Runnable for the no-lookup case, bound to one owner and item. Each run closes dialog 3 and drops
 * the lookup task and pending item before filling any field.
 */
package com.zalrabex.music90s.radio;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked so earlier values do not remain.
 */
final class Radio112561$17 implements Runnable {
    final AudioItem item;
    final Radio112561 owner;
    
    Radio112561$17(Radio112561 _owner, AudioItem _item)
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio112561.clearTrackInfoTask(owner);
        Radio112561.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // resetTrackInfoScroll runs after every field is set, and before showingTrackInfo is set
        // and showDialog(2) is called.
        Radio112561.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
