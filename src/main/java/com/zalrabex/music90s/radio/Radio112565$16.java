/*
 * Handles the result of a track-info lookup: it closes dialog 3, copies the item's title and
 * description and the result's artist, album and year into the radio's fields (empty strings when
 * the result is null), resets scrolling, then shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio112565$16 implements TrackInfoCallback {

	private final Radio112565 radio;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		Radio112565.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112565.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio112565.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
	
	Radio112565$16(Radio112565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

}
