package com.zalrabex.music90s.radio;

final class Radio77466$15 implements StreamInfoTask2.LoadListener {
	final Radio77466 radio;
	final AudioItem item;
	
	Radio77466$15(Radio77466 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result) {
		// The result is passed on together with the item this lookup was started for.
		Radio77466.showLiveTrackInfo(radio, item, result);
	} // onLoaded
	
	@Override
	public final void onError(String html, int ec) {
		// Keep the page text for the error codes -3 and -1.
		if(ec == -3) {
			radio.lastBadHtml = html;
		} else if(ec == -1) {
			radio.lastBadHtml = html;
		}
	} // onError
	
} // Radio77466$15
