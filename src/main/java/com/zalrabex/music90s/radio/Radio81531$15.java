/*
 * Listener for one track's stream-info load; a successful load hands the info to
 * Radio81531.showLiveTrackInfo for this radio.
 */
package com.zalrabex.music90s.radio;

final class Radio81531$15 implements StreamInfoTask2.LoadListener {
	final Radio81531 radio;
	final AudioItem track;

	Radio81531$15(final Radio81531 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		Radio81531.showLiveTrackInfo(radio, track, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the html in lastBadHtml; any other error is dropped without
		// effect.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
