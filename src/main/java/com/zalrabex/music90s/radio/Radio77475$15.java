package com.zalrabex.music90s.radio;

/**
 * Shows the loaded track info and keeps the response text
 * of -3 or -1 results.
 */
final class Radio77475$15
implements StreamInfoTask2.LoadListener {
	final Radio77475 radio;
	final AudioItem item;
	
	Radio77475$15(Radio77475 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
			Radio77475.showLiveTrackInfo(radio, item, trackInfo);
	}
	@Override
	public final void onError(String html, int responseCode) {
		// Only results -3 and -1 keep the response text; other failure codes are ignored.
		if (responseCode == -3 ||
			responseCode == -1) {
			
			radio.lastBadHtml = html;
		}
	}
}
