/*
 * Stream-info listener bound to one Radio165823 and one AudioItem: a loaded result is passed on to
 * showLiveTrackInfo(), and a failure message is kept only for states -3 and -1.
 */
package com.zalrabex.music90s.radio;

final class Radio165823$15 implements StreamInfoTask2.LoadListener { 
    final Radio165823 radio;
    final AudioItem item;

    Radio165823$15(Radio165823 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Radio165823.showLiveTrackInfo(radio, item, trackInfo2); 
    }

    @Override
    public final void onError(String failMessage, int streamLoadState) {
        if (streamLoadState == -3 || streamLoadState == -1) {
            radio.lastBadHtml = failMessage;
        }
    }
}
