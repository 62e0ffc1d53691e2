/*
 * Passes a StreamInfoTask2 result for one audio item to the activity: a loaded TrackInfo2 goes to
 * Radio165827.showLiveTrackInfo, and some errors keep the returned HTML.
 */
package com.zalrabex.music90s.radio;

final class Radio165827$15 implements com.zalrabex.music90s.radio.StreamInfoTask2.LoadListener {
    
    Radio165827$15(Radio165827 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Radio165827.showLiveTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

    final Radio165827 radio;
    final AudioItem item;
}
