package com.zalrabex.music90s.radio;

/**
 * Forwards results for the item captured at construction.
 */
final class TrackInfoLoadListener implements StreamInfoTask2.LoadListener {
	final Radio77469 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio77469 radio, AudioItem ai) {
		this.radio = radio;
		item = ai;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		this.radio.onTrackInfoLoaded(item, trackInfo2);
	}

	@Override
	public final void onError(String shoutcastInfoHtml, int result) {
		// The HTML is kept only for result codes -3 and -1; other errors are dropped.
		if (result == -3 || result == -1)
			this.radio.lastBadHtml = shoutcastInfoHtml;
	}
}
