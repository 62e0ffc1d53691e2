package com.zalrabex.music90s.radio;

final class Radio77466$16 implements TrackInfoCallback {
	final Radio77466 radio;
	final AudioItem item;
	
	Radio77466$16(Radio77466 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo dotTrackInfo) {
		// The pending dialog and lookup task are cleared before showing the result dialog, so a late
		// result cannot replace it.
		radio.removeDialog(3);
		Radio77466.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's own title and description
		// with blank artist, album and year.
		final boolean serviceOK = dotTrackInfo != null;
		if(serviceOK) {
			radio.trackInfoArtist = dotTrackInfo.artist;
			radio.trackInfoAlbum = dotTrackInfo.album;
			radio.trackInfoYear = dotTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}//if
		// The shoutcast field is always blank for this lookup path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio77466.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77466.clearPendingTrackInfoItem(radio);
		
		radio.showDialog(2);
	} // onTrackInfo
	
} // Radio77466$16
