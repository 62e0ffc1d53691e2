package com.zalrabex.music90s.radio;

/**
 * Passes one item's lookup result back to the activity.
 */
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
    public final void onError(String m, int i) {
        // Only codes -3 and -1 keep the message; other errors are ignored.
        if (i == -3 || i == -1) {
        	outer.lastBad7Html = m;
        }
    }
}
