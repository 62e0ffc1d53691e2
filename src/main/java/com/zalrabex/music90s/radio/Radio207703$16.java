/*
 * Fills the radio's track fields from the item and any fetched info, then opens dialog 2 after
 * removing dialog 3 and clearing the pending task and item.
 */
package com.zalrabex.music90s.radio;

final class Radio207703$16 implements TrackInfoCallback {
	private final AudioItem item;
	private final Radio207703 radio;

	Radio207703$16(Radio207703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		Radio207703.clearTrackInfoTask(this.radio);
		this.radio.trackTitle = this.item.title;
		// With null info the artist, album and year become empty strings, so values from an
		// earlier track never show.
		if (info != null) {
			this.radio.trackArtist = info.artist;
			this.radio.trackAlbum = info.album;
			this.radio.trackYear = info.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio207703.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		Radio207703.clearPendingTrackInfoItem(this.radio);
		this.radio.showDialog(2); // Show the track info dialog.
	}
}
