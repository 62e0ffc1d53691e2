/*
 * Shows dialog 2 for an item without any lookup result. Only the item's title and description are
 * filled in, and the rest of the fields are left blank.
 */
package com.zalrabex.music90s.radio;

final class Radio81524$17 implements Runnable {
    final Radio81524 owner;
    final AudioItem item;

    Radio81524$17(final Radio81524 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio81524.clearTrackInfoTask(owner);
        Radio81524.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // These fields are always blanked, so values from an earlier track cannot show through.
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio81524.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
