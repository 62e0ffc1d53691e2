/*
 * Forwards a StreamInfoTask2 load for one item. onLoaded calls Radio81532.showLiveTrackInfo with
 * the item and the TrackInfo2. onError for code -3 or -1 stores its first argument in
 * owner.lastBadUrl, replacing any earlier value.
 */
package com.zalrabex.music90s.radio;

/**
 * Passes track-info results for one fixed item to the owner. Error codes other than these two are
 * ignored.
 */
final class Radio81532$15 implements StreamInfoTask2.LoadListener {
	
	final Radio81532 owner;
	final AudioItem item;
	
	Radio81532$15(Radio81532 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackInfo2 info) {
		Radio81532.showLiveTrackInfo(owner, item, info);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// only these error codes remember the failing URL
		if (errorCode == -3 ||
				errorCode == -1) {
			
			owner.lastBadUrl = url;
		}
	}	
}
