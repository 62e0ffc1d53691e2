/*
 * Passes a stream-info result for one audio item to the activity's showLiveTrackInfo, and keeps
 * the returned HTML for some error codes.
 */
package com.zalrabex.music90s.radio;

final class Radio77479$15 implements StreamInfoTask2.LoadListener {
	final Radio77479 radio;
	final AudioItem item;

	Radio77479$15(Radio77479 mainActivity, AudioItem audioItem) {
		radio = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackResult) {
		Radio77479.showLiveTrackInfo(radio, item, trackResult);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
		if (code == -3 || code == -1) radio.lastBadHtml = html;
	}
}
