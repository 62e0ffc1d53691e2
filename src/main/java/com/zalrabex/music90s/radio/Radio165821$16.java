/*
 * Callback for a finished track-info lookup on a Radio165821. It closes dialog 3, clears the
 * lookup task and the pending item, and copies the item's title and description into the
 * track-info fields. Artist, album and year come from the result, and dialog 2 is then shown.
 */
package com.zalrabex.music90s.radio;

final class Radio165821$16 implements TrackInfoCallback {
	final Radio165821 radio;
	final AudioItem item;

	Radio165821$16(Radio165821 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		Radio165821.clearTrackInfoTask(radio);

		// Update track info text fields
		radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			// Have track info, show it
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			// No track info found, blank out text views
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio165821.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio165821.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
