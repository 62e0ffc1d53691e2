/*
 * Handles a TrackInfoCallback result for one audio item. It removes dialog 3, clears the
 * track-info task, and fills the radio's trackInfo fields from the item and, when present, from
 * the returned TrackInfo. It then marks the info as showing and opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77457$16 implements TrackInfoCallback {
	final Radio77457 radio;
	final AudioItem item;

	Radio77457$16(Radio77457 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio77457.clearTrackInfoTask(this.radio);
		this.radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left from an earlier item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// This path never has shoutcast text, so the field is always blanked.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio77457.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		// The pending item is cleared after showingTrackInfo is set.
		Radio77457.clearPendingTrackInfoItem(this.radio);
		this.radio.showDialog(2);
	}
}
