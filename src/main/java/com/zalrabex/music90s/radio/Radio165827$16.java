/*
 * Takes a TrackInfo result for one audio item, removes dialog 3, clears the task and pending item,
 * fills the activity's track info fields, then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165827$16
    implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio165827.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; the title and description always come from
        // the item, and the shoutcast field is always emptied.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165827.resetTrackInfoScroll(radio);
        radio.trackInfoShowing = true;
        Radio165827.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }

    Radio165827$16(Radio165827 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    final Radio165827 radio;
    final AudioItem item;
}
