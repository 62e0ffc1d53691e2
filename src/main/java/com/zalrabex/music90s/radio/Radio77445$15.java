/*
 * Handles the result of a StreamInfoTask2 lookup for one AudioItem. On success it shows the track
 * info live, and for error types -3 and -1 it keeps the returned HTML.
 */
package com.zalrabex.music90s.radio;

final class Radio77445$15 implements StreamInfoTask2.LoadListener {
	final AudioItem item;
	final Radio77445 radio;

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
        Radio77445.showLiveTrackInfo(radio, item, trackInfo2);
	}
	
	@Override
	public final void onError(String html, int errorType) {
		if (errorType == -3 ||
				errorType == -1)
			radio.lastBadHtml = html;
	}
	
	Radio77445$15(Radio77445 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
