/*
 * Callback that fills the radio's track-info fields for one track, then replaces dialog 3 with
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81531$16 implements TrackInfoCallback {
	final Radio81531 radio;
	final AudioItem track;

	Radio81531$16(final Radio81531 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio81531.clearTrackInfoTask(radio);
		radio.trackInfoTitle = track.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio81531.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio81531.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
