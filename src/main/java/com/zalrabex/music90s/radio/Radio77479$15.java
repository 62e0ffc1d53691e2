package com.zalrabex.music90s.radio;

final class Radio77479$15 implements StreamInfoTask.ResultListener {
	final Radio77479 radio;
	final AudioItem item;

	Radio77479$15(Radio77479 mainActivity, AudioItem audioItem) {
		radio = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult trackResult) {
		radio.showTrackInfoDialog(item, trackResult);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the returned HTML; any other code is dropped silently.
		if (code == -3 || code == -1) radio.lastBadHtml = html;
	}
}
