/*
 * Relays a stream-info load result for one item to its Radio165820: success shows live track info,
 * and some errors record the returned HTML.
 */
package com.zalrabex.music90s.radio;

final class Radio165820$15 implements StreamInfoTask2.LoadListener {
    final Radio165820 radio;
    final AudioItem item;
    
    Radio165820$15(final Radio165820 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 trackResult) {
        Radio165820.showLiveTrackInfo(this.radio, this.item, trackResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 store it; any other code keeps the earlier value.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
