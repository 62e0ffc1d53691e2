/*
 * Shows dialog 2 for an item with only its own title and description: it closes dialog 3, drops
 * the pending track-info task and item, and blanks artist, album, year and the shoutcast field so
 * nothing from an earlier track remains.
 */
package com.zalrabex.music90s.radio;

final class Radio77461$17 implements Runnable {
    
    final Radio77461 radio;
    final AudioItem item;
    
    Radio77461$17(Radio77461 radio, AudioItem item) {
        
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        
        radio.removeDialog(3);        
        Radio77461.clearTrackInfoTask(radio);
        Radio77461.clearPendingTrackInfoItem(radio);
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio77461.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
