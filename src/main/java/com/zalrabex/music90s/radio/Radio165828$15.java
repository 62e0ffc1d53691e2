/*
 * Handles a StreamInfoTask2 result for one AudioItem: a loaded TrackInfo2 is shown, and for error
 * codes -3 and -1 the response is kept in lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio165828$15 implements StreamInfoTask2.LoadListener {
    final Radio165828 radio;

	final AudioItem item;

	Radio165828$15(Radio165828 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackInfo2 trackResult) {
		Radio165828.showLiveTrackInfo(radio, item,  trackResult);
	}
	@Override
	public final void onError(String response, int code) {
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = response;
		}
	}
}
