/*
 * Callback that fills the outer instance's track-info fields from the item and the lookup result,
 * clears the pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio112564$16 implements TrackInfoCallback {
    final Radio112564 outer;
    final AudioItem item;

    Radio112564$16(final Radio112564 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.outer.removeDialog(3);
        Radio112564.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so no values from an earlier lookup remain;
        // title and description always come from the item.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio112564.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        Radio112564.clearPendingTrackInfoItem(this.outer);
        this.outer.showDialog(2);
    }
}
