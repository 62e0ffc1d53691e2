/*
 * Runnable that closes dialog 3, clears the task and pending item, and shows dialog 2 with only
 * the item's title and description.
 */
package com.zalrabex.music90s.radio;

final class Radio112564$17 implements Runnable {
    final Radio112564 outer;
    final AudioItem item;

    Radio112564$17(final Radio112564 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio112564.clearTrackInfoTask(this.outer);
        Radio112564.clearPendingTrackInfoItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so dialog 2 shows no values from an
        // earlier lookup.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio112564.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
