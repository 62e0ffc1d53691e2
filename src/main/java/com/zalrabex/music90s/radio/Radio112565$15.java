/*
 * Stream info listener for Radio112565 holding one item; onLoaded hands the TrackInfo2 and that
 * item to the owner's static showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio112565$15 implements StreamInfoTask2.LoadListener {

	private final Radio112565 radio;
	private final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 results) {
		Radio112565.showLiveTrackInfo(radio, item, results);
	}

	Radio112565$15(Radio112565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int which) {
		// Only codes -3 and -1 keep the failing HTML on the radio; other codes are ignored.
		switch (which) {
		// Both cases fall through to the same store, and with no default any other code does
		// nothing.
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}
	}
	
}
