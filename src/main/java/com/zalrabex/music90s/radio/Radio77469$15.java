/*
 * Connects one StreamInfoTask2 load to Radio77469. onLoaded hands the TrackInfo2 to
 * showLiveTrackInfo with the captured item, while onError may record the HTML in lastBadHtml,
 * replacing any earlier value.
 */
package com.zalrabex.music90s.radio;

/**
 * Forwards results for the item captured at construction.
 */
final class Radio77469$15 implements StreamInfoTask2.LoadListener {
	final Radio77469 radio;
	final AudioItem item;

	Radio77469$15(Radio77469 radio, AudioItem ai) {
		this.radio = radio;
		item = ai;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		Radio77469.showLiveTrackInfo(this.radio, item, trackInfo2);
	}

	@Override
	public final void onError(String shoutcastInfoHtml, int result) {
		// The HTML is kept only for result codes -3 and -1; other errors are dropped.
		if (result == -3 || result == -1)
			this.radio.lastBadHtml = shoutcastInfoHtml;
	}
}
