/*
 * Fills the activity's track-info fields for one item from a lookup result, then removes dialog 3,
 * clears the lookup task and pending item, and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77479$16 implements TrackInfoCallback {
	final Radio77479 radio;
	final AudioItem item;

	Radio77479$16(Radio77479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio77479.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// Always blanked, so a value left over from another display does not show.
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		
		Radio77479.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77479.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
	
}
