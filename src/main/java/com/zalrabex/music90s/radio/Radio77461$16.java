package com.zalrabex.music90s.radio;

final class Radio77461$16 implements TrackInfoCallback {
    
    final Radio77461 radio;
    final AudioItem item;
    
    Radio77461$16(Radio77461 radio, AudioItem item) {
        
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) { // Track Info task finished.

        // Dialog 3 and the task are cleared first. A null info sets artist, album and year to
        // empty, so values from a previous track never show in dialog 2.
        radio.removeDialog(3);
        Radio77461.clearTrackInfoTask(radio);

        radio.trackInfoTitle = item.title;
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

        Radio77461.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77461.clearPendingTrackInfoItem(radio);
        radio.showDialog(2);
    }
}
