/*
 * When the live stream info loads, it is shown for the bound item through Radio77460. On error,
 * the HTML is kept only for status -3 or -1; every other status is ignored.
 */
package com.zalrabex.music90s.radio;

final class Radio77460$15 implements StreamInfoTask2.LoadListener {
    final Radio77460 radio;
    final AudioItem item;

    Radio77460$15(Radio77460 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Radio77460.showLiveTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
