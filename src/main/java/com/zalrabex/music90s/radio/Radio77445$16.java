/*
 * Handles a track-info result for one AudioItem. It removes dialog 3, clears the pending task and
 * item, fills the radio's track-info fields from the item and the result, and then shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77445$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio77445 radio;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		
        Radio77445.clearTrackInfoTask(radio);
        
        radio.trackInfoTitle = item.title;

        // A null result leaves artist, album and year empty. The Shoutcast field is blanked in
        // both cases.
        if (info != null) {
	        radio.trackInfoArtist = info.artist;
	        radio.trackInfoAlbum = info.album;
	        radio.trackInfoYear= info.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio77445.resetTrackInfoScroll(radio);
        
        radio.showingTrackInfo = true;
        
        Radio77445.clearPendingTrackInfoItem(radio);
        
        radio.showDialog(2);
	}
	
	Radio77445$16(Radio77445 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
