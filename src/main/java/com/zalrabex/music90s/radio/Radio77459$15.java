/*
 * Listener that hands a loaded stream-info result for one audio item to
 * Radio77459.showLiveTrackInfo, or records the URL of a failed load.
 */
package com.zalrabex.music90s.radio;

final class Radio77459$15 implements StreamInfoTask2.LoadListener {
	final Radio77459 outer;

	final AudioItem item;

    Radio77459$15(Radio77459 radio, AudioItem item) {
    	this.outer = radio;
    	this.item = item;
    };

	//--------------------------------------------------
	@Override
	public final void onLoaded(TrackInfo2 result) {
		Radio77459.showLiveTrackInfo(outer, this.item, result);
	}

	@Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL in lastBad7Html; any other error code changes
        // nothing.
        if (code == -3 || code == -1) {
        	outer.lastBad7Html = url;
        }
    }
}
