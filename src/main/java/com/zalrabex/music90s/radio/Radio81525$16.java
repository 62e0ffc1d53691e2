/*
 * Turns a TrackInfo lookup for one item into dialog 2. Dialog 3 is removed and the lookup task
 * cleared first. Artist, album and year are then taken from the result, or blanked when it is
 * null, and trackInfoShoutcast is emptied. Finally the scroll is reset, showingTrackInfo set and
 * the pending item cleared just before showDialog(2).
 */
package com.zalrabex.music90s.radio;

/**
 * Provides a callback for when track info has been loaded.
 * The track info may be null.
 */
final class Radio81525$16 implements TrackInfoCallback
{
    final Radio81525 owner;
    final AudioItem item;

    Radio81525$16(Radio81525 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Radio81525.clearTrackInfoTask(this.owner);
        // Title and description always come from the item, never from trackInfo.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Emptied on every call, whatever trackInfo holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio81525.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Radio81525.clearPendingTrackInfoItem(this.owner);
        this.owner.showDialog(2);
    }
}
