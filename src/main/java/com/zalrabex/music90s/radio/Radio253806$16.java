/*
 * Closes dialog 3, clears the task and the pending item, fills the radio's track-info fields from
 * the item and trackInfo, then shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio253806$16
implements TrackInfoCallback {
    final Radio253806 radio;
    final AudioItem item;

    Radio253806$16(Radio253806 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio253806.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio253806.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio253806.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
