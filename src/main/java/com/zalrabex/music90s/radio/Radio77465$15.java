/*
 * Routes one StreamInfoTask2 load back to the radio. Success calls Radio77465.showLiveTrackInfo
 * with the captured item, and a qualifying error stores its first argument in lastBadHtml,
 * overwriting any earlier value.
 */
package com.zalrabex.music90s.radio;

final class Radio77465$15 implements StreamInfoTask2.LoadListener {
	final Radio77465 radio;
	final AudioItem audioItem;
	
	Radio77465$15(Radio77465 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 tr) {
		Radio77465.showLiveTrackInfo(radio, audioItem, tr);
	}	

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the URL. Other codes are ignored.
		if ((error == -3) || (error == -1)) {
			radio.lastBadHtml = url;
		}
	}
}
