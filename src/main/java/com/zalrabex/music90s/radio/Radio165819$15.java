/*
 * Forwards loaded stream track info, together with the captured item, to
 * Radio165819.showLiveTrackInfo, and keeps the error HTML only for certain response codes.
 */
package com.zalrabex.music90s.radio;

final class Radio165819$15 implements StreamInfoTask2.LoadListener {
	final Radio165819 radio;
	final AudioItem item;

	Radio165819$15(Radio165819 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 info) {
		Radio165819.showLiveTrackInfo(radio, item, info);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Any other response code leaves lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
