package com.zalrabex.music90s.radio;

final class TrackResultListener implements StreamInfoTask.ResultListener {

	private final Radio112565 radio;
	private final AudioItem item;

	@Override
	public final void onResult(TrackResult results) {
		radio.showTrackInfo(item, results);
	}

	TrackResultListener(Radio112565 radio2, AudioItem i) {
		radio = radio2;
		item = i;
	}

	@Override
	public final void onError(String html, int which) {
		// Only codes -3 and -1 keep the failing HTML on the radio; other codes are ignored.
		switch (which) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}
	}
	
}
