/*
 * Runnable that shows the track-info dialog for one item without looked-up data, leaving artist,
 * album, year and shoutcast text empty.
 */
package com.zalrabex.music90s.radio;

final class Radio165820$17 implements Runnable {
    final Radio165820 radio;
    final AudioItem item;
    
    Radio165820$17(final Radio165820 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio165820.clearTrackInfoTask(this.radio);
        // Matches Radio165820$16 given a null result, except here the pending item is cleared
        // before the fields are set.
        Radio165820.clearPendingTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio165820.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
