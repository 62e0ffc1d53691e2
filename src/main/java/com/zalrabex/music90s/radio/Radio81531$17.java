/*
 * Runnable that shows dialog 2 for one track with only its title and description, after closing
 * dialog 3 and clearing the task and pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio81531$17 implements Runnable {
	final Radio81531 radio;
	final AudioItem track;

	Radio81531$17(final Radio81531 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio81531.clearTrackInfoTask(radio);
		Radio81531.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = track.title;
		// Artist, album, year and shoutcast are always blanked here.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio81531.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
