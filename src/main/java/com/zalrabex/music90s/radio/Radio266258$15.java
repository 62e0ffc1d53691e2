/*
 * Listener for one StreamInfoTask2 load bound to a radio and an AudioItem: a loaded TrackInfo2
 * goes to Radio266258.showLiveTrackInfo with both, and some error messages are kept on the radio.
 */
package com.zalrabex.music90s.radio;

final class Radio266258$15 implements StreamInfoTask2.LoadListener {
    final Radio266258 radio;
    final AudioItem item;

    Radio266258$15(Radio266258 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Radio266258.showLiveTrackInfo(this.radio, this.item, trackInfo2);
    }

    @Override
    public final void onError(String errorMessage, int status) {
        // Only statuses -3 and -1 update lastBadHtml; all others are dropped.
        if ((status == -3) || (status == -1)) {
            this.radio.lastBadHtml = errorMessage;
        }
    }
}
