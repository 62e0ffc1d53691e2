/*
 * Fills the Radio77467 track info fields from a lookup result for one AudioItem, then shows dialog
 * 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77467$16 implements TrackInfoCallback {
    final Radio77467 outer;
    final AudioItem item;

    Radio77467$16(Radio77467 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio77467.clearTrackInfoTask(outer);
        // Title and description always come from the item, whatever the lookup returned.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio77467.resetTrackInfoScroll(outer);

        outer.showingTrackInfo = true;
        Radio77467.clearPendingTrackInfoItem(outer);
        outer.showDialog(2);
    }
}
