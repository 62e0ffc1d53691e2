/*
 * Shows dialog 2 for one AudioItem using only its title and description, after blanking the
 * artist, album, year and shoutcast fields.
 */
package com.zalrabex.music90s.radio;

final class Radio77467$17 implements Runnable {
    final Radio77467 outer;
    final AudioItem item;

    Radio77467$17(Radio77467 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio77467.clearTrackInfoTask(outer);
        Radio77467.clearPendingTrackInfoItem(outer);

        // No lookup result is read here, so fields left over from an earlier item are cleared.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio77467.resetTrackInfoScroll(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
