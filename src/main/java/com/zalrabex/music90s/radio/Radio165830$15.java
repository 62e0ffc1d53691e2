/*
 * Forwards the stream info loaded for one AudioItem to Radio165830.showLiveTrackInfo, and for
 * error reason -3 or -1 keeps the raw response in the outer object's lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio165830$15 implements StreamInfoTask2.LoadListener {
	final Radio165830 outer;
	final AudioItem item;
	Radio165830$15(Radio165830 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackInfo2 info) {
		Radio165830.showLiveTrackInfo(outer, item, info);
	}
	@Override
	public final void onError(String response, int reason) {
		if (reason == -3 || reason == -1) {
			outer.lastBadHtml = response;
		}
	}
}
