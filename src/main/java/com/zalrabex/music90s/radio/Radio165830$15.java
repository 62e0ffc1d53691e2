package com.zalrabex.music90s.radio;

/**
 * Listener that passes a loaded station's track info back to the outer activity.
 */
final class Radio165830$15 implements TrackInfo2Fetcher.LoadListener {
	final Radio165830 outer;
	final AudioItem item;
	Radio165830$15(Radio165830 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	@Override
	public final void onStationLoaded(TrackInfo2 info) {
		outer.onTrackInfoResult(item, info);
	}
	@Override
	public final void onLoadFailed(String response, int reason) {
		// Only reason codes -3 and -1 keep the raw response in lastBadHtml; other failures are
		// dropped.
		if (reason == -3 || reason == -1) {
			outer.lastBadHtml = response;
		}
	}
}
