/*
 * Callback for one audio item that shows live track info once stream info loads, or records the
 * returned text for two error codes.
 */
package com.zalrabex.music90s.radio;

final class Radio207703$15 implements StreamInfoTask2.LoadListener {
	private final AudioItem item;
	private final Radio207703 radio;

	Radio207703$15(Radio207703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		Radio207703.showLiveTrackInfo(this.radio, this.item, info);
	}

	@Override
	public final void onError(String shoutcast, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if ((errorCode == -3)
			|| (errorCode == -1))
		{
			this.radio.lastBadHtml = shoutcast;
		}
	}
}
