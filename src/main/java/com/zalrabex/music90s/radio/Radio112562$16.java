/*
 * Callback for a track-info lookup on one audio item: it closes dialog 3, clears the pending task
 * and item, fills the owner's track-info fields and then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio112562$16 implements TrackInfoCallback {

    final Radio112562 owner;

    final AudioItem item;

    Radio112562$16(Radio112562 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Radio112562.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio112562.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Radio112562.clearPendingTrackInfoItem(this.owner);
        this.owner.showDialog(2);
    }
}
