/*
 * Callback bound to one radio and item; dialog 3 is closed and the lookup task cleared before any
 * field is written.
 */
package com.zalrabex.music90s.radio;

final class Radio77448$16 implements TrackInfoCallback
{

    final Radio77448 radio;
    final AudioItem item;
    
    Radio77448$16(Radio77448 radioArg, AudioItem itemArg) {
        this.radio = radioArg;
        this.item = itemArg;
    }

    /**
     * Fills the track-info fields from the lookup result and shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio77448.clearTrackInfoTask(this.radio);
        // The title comes from the captured item, so it is set even when trackInfo is null.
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
        // Shoutcast is blanked on every call, and the description always comes from the item
        // rather than from the result.
        this.radio.trackInfoShoutcast = ""; 
        this.radio.trackInfoDescription = this.item.description;
        Radio77448.resetTrackInfoScroll(this.radio);
        // The flag is set after the scroll position is reset and before the dialog opens.
        radio.showingTrackInfo = true;
        // The pending item is cleared only after showingTrackInfo is set, whereas Radio77448$17
        // clears it before the fields.
        Radio77448.clearPendingTrackInfoItem(this.radio);
        this.radio.showDialog(2);
    }
}
