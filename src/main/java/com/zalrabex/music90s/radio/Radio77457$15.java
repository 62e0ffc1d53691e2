/*
 * Receives the result of a StreamInfoTask2 load for one audio item on behalf of a Radio77457
 * instance: a loaded TrackInfo2 is handed with the item to Radio77457.showLiveTrackInfo, and error
 * codes -3 and -1 record the failing URL in lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77457$15 implements StreamInfoTask2.LoadListener {
	final Radio77457 radio;
	final AudioItem item;

	Radio77457$15(Radio77457 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		Radio77457.showLiveTrackInfo(this.radio, this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Other error codes leave lastBadHtml unchanged.
		if ((code == -3) || (code == -1)) {
			this.radio.lastBadHtml = url;
		}
	}
}
