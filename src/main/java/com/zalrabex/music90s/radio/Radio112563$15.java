/*
 * Passes stream track-info results for one item to Radio112563.showLiveTrackInfo; on error codes
 * -3 or -1 it keeps the error text in lastBad7Html.
 */
package com.zalrabex.music90s.radio;

// Receives stream track info results
final class Radio112563$15 implements StreamInfoTask2.LoadListener {
    final Radio112563 radio;
	final AudioItem item;

	Radio112563$15(Radio112563 radio, AudioItem audioItem) {
		this.radio = radio;
        item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		Radio112563.showLiveTrackInfo(radio, item, result);
	}
	@Override
	public final void onError(String result, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBad7Html = result;
		}

	}

}
