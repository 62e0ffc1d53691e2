/*
 * Receives the result of a live stream info lookup for one AudioItem and passes a loaded
 * TrackInfo2 on to Radio77451.showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio77451$15 implements StreamInfoTask2.LoadListener {
    final Radio77451 radio;
    final AudioItem item;

    Radio77451$15(Radio77451 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackResult) {
        Radio77451.showLiveTrackInfo(radio, item, trackResult);
    }

    @Override
    public final void onError(String message, int reasonCode) {
        // Only reason codes -3 and -1 store the message; other errors are ignored.
        if ((reasonCode == -3) || (reasonCode == -1))
        {
            radio.lastBadHtml = message;
        }
    }
}
