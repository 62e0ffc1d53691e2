package com.zalrabex.music90s.radio;

final class Radio77475$16
implements TrackInfoCallback {
	final Radio77475 radio;
	final AudioItem item;
	Radio77475$16(Radio77475 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Close dialog 3 and clear the lookup task before filling the fields. With no track info, artist,
		// album and year are left empty.
		radio.removeDialog(3);
		
		Radio77475.clearTrackInfoTask(radio);
		
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio77475.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;
		
		Radio77475.clearPendingTrackInfoItem(radio);
		
		// Shown only after all fields and views are updated.
		radio.showDialog(2);
	}
}
