/*
 * Passes loaded stream track info to Radio165825.showLiveTrackInfo for the given item, and on
 * error code -3 or -1 keeps the returned HTML in radio.lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio165825$15 implements StreamInfoTask2.LoadListener {

	final Radio165825 radio;
	final AudioItem item;

	Radio165825$15(Radio165825 parent, AudioItem item) {
		this.radio = parent;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		Radio165825.showLiveTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}

}
