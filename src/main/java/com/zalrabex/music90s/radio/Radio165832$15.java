/*
 * Holds one owner and one item for a single stream info load; onLoaded passes that item, along
 * with the TrackInfo2, to the owner's static showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

/**
 * Listener for stream track info. A result is passed on to showTrackInfo;
 * for some error codes the error message is remembered.
 */

final class Radio165832$15 implements StreamInfoTask2.LoadListener {

	final Radio165832 radio;
	final AudioItem item;
	
	Radio165832$15(Radio165832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result) {
		Radio165832.showLiveTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int result) {
		// Only these two codes store the message for later. Other errors are ignored and nothing
		// is shown.
		if ((result == -3) || (result == -1)) {
			// A later -3 or -1 failure overwrites any earlier stored text.
			radio.lastBadHtml = errorMessage;
		}
	}
}
