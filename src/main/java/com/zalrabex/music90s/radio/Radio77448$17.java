/*
 * Runnable that opens dialog 2 for its item without a lookup result: dialog 3 closes, the task and
 * pending item are cleared, then the fields are filled.
 */
package com.zalrabex.music90s.radio;

final class Radio77448$17 implements Runnable {
	
    final Radio77448 radio;
    final AudioItem item;
    
    Radio77448$17(Radio77448 radioArg, AudioItem itemArg) {
        radio = radioArg;
        item = itemArg;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio77448.clearTrackInfoTask(radio);
        Radio77448.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings, so no values from an earlier
        // track remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77448.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The flag is set before the dialog opens, as in Radio77448$16.
        radio.showDialog(2);
    }
}
