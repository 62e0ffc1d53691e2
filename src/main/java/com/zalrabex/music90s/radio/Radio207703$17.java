/*
 * Runnable that opens the track info dialog for an item with no fetched details, clearing any
 * pending lookup first.
 */
package com.zalrabex.music90s.radio;

final class Radio207703$17 implements Runnable {
	private final AudioItem item;
	private final Radio207703 radio;

	Radio207703$17(Radio207703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio207703.clearTrackInfoTask(this.radio);
		Radio207703.clearPendingTrackInfoItem(this.radio);
		this.radio.trackTitle = this.item.title;
		// Artist, album, year and shoutcast are emptied so fields from an earlier track are not
		// shown.
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio207703.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2); // Show the track info dialog.
	}
}
