/*
 * Load listener fixed to one Radio77446 and one item; a loaded TrackInfo2 goes with that item to
 * the radio's static showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio77446$15 implements StreamInfoTask2.LoadListener {
	
	final Radio77446 radio;
	final AudioItem item;

	Radio77446$15(Radio77446 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		Radio77446.showLiveTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 record the page. Every other error is ignored.
		if (status == -3 || 
			status == -1) {
			// Each qualifying status overwrites any page stored earlier.
			radio.lastBadHtml = html;
		}
	}
	
}
