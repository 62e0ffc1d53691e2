package com.zalrabex.music90s.radio;

/**
 * Passes each stream result to the radio together with the item it was created for.
 */
final class TrackResultListener implements StreamInfoTask.ResultListener {
	final Radio207702 radio;
	final AudioItem item;
	
	TrackResultListener(Radio207702 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		radio.onTrackResult(item, result);
	}

	@Override
	public final void onResponse(String html, int statusCode) {
		// Keep the response text for status codes -3 and -1
		if (statusCode == -3 || statusCode == -1) {
			// Other status codes leave the stored text unchanged.
			radio.lastBadHtml = html;
		}
	}
}
