package com.zalrabex.music90s.radio;

final class Radio77448TrackInfoRunnable implements Runnable {
	
    final Radio77448 radio;
    final AudioItem item;
    
    Radio77448TrackInfoRunnable(Radio77448 radioArg, AudioItem itemArg) {
        radio = radioArg;
        item = itemArg;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopAnimation();
        radio.startAnimatedIcons();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateViews();
        radio.showingTrackInfo = true;
        // The flag is set before the dialog opens, as in Radio77448TrackInfoCallback.
        radio.showDialog(2);
    }
}
