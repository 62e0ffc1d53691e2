/*
 * Receives stream info results for one item: on success it shows live track info, and on error it
 * keeps the returned html only for status -3 or -1.
 */
package com.zalrabex.music90s.radio;

final class Radio77455$15 implements StreamInfoTask2.LoadListener {
	final Radio77455 radio;
	final AudioItem item;

	Radio77455$15(Radio77455 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		Radio77455.showLiveTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Other error statuses are ignored.
		if (status == -3 || status == -1) {
			radio.lastBadHtml = html;
		}
	}
}
