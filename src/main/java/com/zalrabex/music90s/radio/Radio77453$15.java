/*
 * Load listener bound to one Radio77453 and one item; a loaded TrackInfo2 goes with that item to
 * the radio's static showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio77453$15 implements StreamInfoTask2.LoadListener {

    final Radio77453 radio;
    private final AudioItem item;


    Radio77453$15(Radio77453 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }


    @Override
	public final void onError(String tag, int level) {
		// Only levels -3 and -1 record the tag in lastBadHtml. Every other level is ignored.
		if (level == -3 || level == -1) {
			// A later level -3 or -1 overwrites this stored tag.
			radio.lastBadHtml = tag;
		}
	}

    @Override
	public final void onLoaded(TrackInfo2 result) {
		Radio77453.showLiveTrackInfo(radio, item, result);
	}
}
