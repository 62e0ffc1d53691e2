/*
 * Callback for a TrackInfo lookup on one AudioItem. It removes dialog 3, clears the lookup task,
 * and copies the item's title and description plus the result's artist, album and year into the
 * radio. It then resets the scroll, marks showingTrackInfo, clears the pending item and shows
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77465$16  implements TrackInfoCallback {
	final Radio77465 radio;
	final AudioItem audioItem;
	
	Radio77465$16(Radio77465 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fields are assigned explicitly, so dialog 2 never shows values left from a previous
		// track.
		radio.removeDialog(3);
		Radio77465.clearTrackInfoTask(radio);
		radio.trackInfoTitle = audioItem.title;
		// Without track info, the artist, album and year are shown blank rather than null.
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio77465.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77465.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
