package com.zalrabex.music90s.radio;

final class Radio77448TrackInfoCallback implements TrackInfoCallback
{

    final Radio77448 radio;
    final AudioItem item;
    
    Radio77448TrackInfoCallback(Radio77448 radioArg, AudioItem itemArg) {
        this.radio = radioArg;
        this.item = itemArg;
    }

    /**
     * Fills the track-info fields from the lookup result and shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.stopAnimation();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are never
        // shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
        	this.radio.trackInfoArtist = "";
        	this.radio.trackInfoAlbum = "";
        	this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = ""; 
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateViews();
        // The flag is set after the views are refreshed and before the dialog opens.
        radio.showingTrackInfo = true;
        this.radio.startAnimatedIcons();
        this.radio.showDialog(2);
    }
}
