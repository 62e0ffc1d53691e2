/*
 * Callback that clears the pending task and item, fills the radio's track fields from the item and
 * the fetched TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165825$16 implements com.zalrabex.music90s.radio.TrackInfoCallback {

	final Radio165825 radio;
	final AudioItem item;

	Radio165825$16(Radio165825 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	    
	    radio.removeDialog(3);
	    Radio165825.clearTrackInfoTask(radio);
	    radio.trackTitle = item.title;
	    if(info != null) {
	        radio.trackArtist = info.artist;
	        radio.trackAlbum = info.album;
	        radio.trackYear = info.year;
	        
	    } else {
	        // A null result still shows the dialog, with artist, album and year blank rather than
	        // null.
	        radio.trackArtist = "";
	        radio.trackAlbum = "";
	        radio.trackYear = "";
	    }
	    radio.trackShoutcast = "";
	    radio.trackDescription = item.description;
	    Radio165825.resetTrackInfoScroll(radio);
	    radio.showingTrackInfo = true;
	    Radio165825.clearPendingTrackInfoItem(radio);
	    radio.showDialog(2);
	}

}
