/*
 * Load listener fixed to one Radio77448 and one item: a loaded TrackInfo2 goes with that item to
 * showLiveTrackInfo, and two reason codes store html on the radio.
 */
package com.zalrabex.music90s.radio;

final class Radio77448$15 implements StreamInfoTask2.LoadListener
{
    final Radio77448 radio;
    final AudioItem item;
    Radio77448$15(Radio77448 radioArg, AudioItem itemArg) {
        this.radio = radioArg;
        this.item = itemArg;
    }
    
    @Override
    public final void onError(String html, int reason) {
    	// Only these two reason codes keep the returned HTML. Any other error is dropped.
    	if (reason == -3 || reason == -1) {
    		// Later qualifying errors overwrite this value.
    		radio.lastBadHtml = html;
    	}
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        Radio77448.showLiveTrackInfo(radio, this.item, result);
    }
}
