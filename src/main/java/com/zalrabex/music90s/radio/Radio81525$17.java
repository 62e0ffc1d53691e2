/*
 * Runnable that shows dialog 2 for one item without lookup data. It removes dialog 3, clears the
 * lookup task and the pending item, and writes the item's title and description with the other
 * fields empty. It then resets the scroll and sets showingTrackInfo before showDialog(2).
 */
package com.zalrabex.music90s.radio;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio81525$17 implements Runnable
{
    final Radio81525 owner;
    /**
     * On this path the only non-empty values the dialog gets are this item's title and
     * description.
     */
    final AudioItem item;

    Radio81525$17(Radio81525 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Sets the same fields as Radio81525$16 does with null track info. The
        // difference is that clearPendingTrackInfoItem runs before the fields are set rather than after.
        this.owner.removeDialog(3);
        Radio81525.clearTrackInfoTask(this.owner);
        Radio81525.clearPendingTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio81525.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
