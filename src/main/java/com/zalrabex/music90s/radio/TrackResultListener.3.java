package com.zalrabex.music90s.radio;

final class TrackResultListener implements TrackLookup.ResultListener {

    final Radio77453 radio;
    private final AudioItem item;


    TrackResultListener(Radio77453 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }


    @Override
	public final void onStatus(String tag, int level) {
		// Only levels -3 and -1 record the tag in lastBadHtml. Every other level is ignored.
		if (level == -3 || level == -1) {
			radio.lastBadHtml = tag;
		}
	}

    @Override
	public final void onTrackResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}
}
