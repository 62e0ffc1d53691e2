/*
 * Listener that passes a loaded TrackInfo2 for its AudioItem to Radio165822.showLiveTrackInfo, and
 * on error records the message in the radio's lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final
class Radio165822$15 implements StreamInfoTask2.LoadListener {
    final Radio165822 radio;
    final AudioItem item;
    Radio165822$15(Radio165822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Radio165822.showLiveTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String msg, int err_code) {
        // Only codes -3 and -1 record the message; other errors leave lastBadHtml unchanged.
        if (-3 == err_code || -1 == err_code) {
            radio.lastBadHtml = msg;
        }
    }
}
