/*
 * Receives stream info results for one AudioItem and passes loaded track info to Radio77467 for
 * display.
 */
package com.zalrabex.music90s.radio;

final class Radio77467$15
implements StreamInfoTask2.LoadListener {
    final Radio77467 outer;
    final AudioItem item;

    Radio77467$15(Radio77467 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String res, int code) {
        // Only codes -3 and -1 store the response text in lastBadHtml; any other code is dropped.
        if (code == -3
                || code == -1) {
            outer.lastBadHtml = res;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Radio77467.showLiveTrackInfo(outer, item, trackInfo2);
    }
}
