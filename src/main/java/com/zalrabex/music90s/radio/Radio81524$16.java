/*
 * Handles a track-info lookup result. It removes dialog 3 and clears the owner's task, then fills
 * the owner's track-info fields from the item and the result. Last, it resets the scroll, marks
 * the info as showing, clears the pending item and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81524$16 implements TrackInfoCallback {
    final Radio81524 owner;
    final AudioItem item;

    Radio81524$16(final Radio81524 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio81524.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, year and album rather than nulls, while
        // the title and description still come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoYear = trackInfo.year;
            owner.trackInfoAlbum = trackInfo.album;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
        }
        // The shoutcast text is always cleared, so no text from an earlier track remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio81524.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Radio81524.clearPendingTrackInfoItem(owner);
        // Dialog 2 is shown only after every track-info field has been set.
        owner.showDialog(2);
    }
}
