/*
 * Stream-load listener for Radio207702; success goes to the radio's static showLiveTrackInfo, and
 * some errors record their html on the radio.
 */
package com.zalrabex.music90s.radio;

/**
 * Passes each stream result to the radio together with the item it was created for.
 */
final class Radio207702$15 implements StreamInfoTask2.LoadListener {
	/**
	 * Both references are fixed at construction, so one listener instance serves exactly one item.
	 */
	final Radio207702 radio;
	final AudioItem item;
	
	Radio207702$15(Radio207702 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result) {
		Radio207702.showLiveTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Keep the response text for status codes -3 and -1
		if (statusCode == -3 || statusCode == -1) {
			// Other status codes leave the stored text unchanged.
			radio.lastBadHtml = html;
		}
	}
}
