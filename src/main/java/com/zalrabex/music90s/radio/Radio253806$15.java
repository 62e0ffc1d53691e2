/*
 * Passes the loaded live track info for its item to Radio253806, and keeps the response text in
 * radio.lastBadHtml only for error codes -3 and -1.
 */
package com.zalrabex.music90s.radio;

final class Radio253806$15
implements StreamInfoTask2.LoadListener {
    final Radio253806 radio;
    final AudioItem item;

    Radio253806$15(Radio253806 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Radio253806.showLiveTrackInfo(radio, item, trackInfo2);
    }

    @Override
    public final void onError(String response, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = response;
        }
    }
}
