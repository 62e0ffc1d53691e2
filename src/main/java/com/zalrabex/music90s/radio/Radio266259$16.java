/*
 * Callback for a track info lookup for one item. It closes dialog 3 and clears the lookup task,
 * then copies the item's title and description and the looked-up artist, album and year into the
 * radio's track info fields. Finally it resets the scroll, clears the pending item and shows
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio266259$16 implements TrackInfoCallback
{
    final Radio266259 radio;
    final AudioItem item;

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio266259.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio266259.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio266259.clearPendingTrackInfoItem(this.radio);
        this.radio.showDialog(2);
    }

    Radio266259$16(final Radio266259 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
}
