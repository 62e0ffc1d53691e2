/*
 * Passes loaded live track info for the item to Radio77447.showLiveTrackInfo; on error codes -3 or
 * -1 it keeps the message in lastBadHtml, ignoring other codes.
 */
package com.zalrabex.music90s.radio;

final class Radio77447$15 implements StreamInfoTask2.LoadListener {
	final Radio77447 activity;
	final AudioItem item;

	Radio77447$15(Radio77447 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		Radio77447.showLiveTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = message;
		}
	}
	
}
