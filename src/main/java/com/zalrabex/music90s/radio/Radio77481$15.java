/*
 * Listener that passes loaded stream track info to Radio77481.showLiveTrackInfo for the captured
 * item, and keeps the failing HTML on the radio for two error statuses.
 */
package com.zalrabex.music90s.radio;

final class Radio77481$15 implements StreamInfoTask2.LoadListener {

    final Radio77481 radio;
    final AudioItem item;

    Radio77481$15(Radio77481 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 track) {
        Radio77481.showLiveTrackInfo(radio, item, track);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 record the HTML; every other error is ignored.
        if (status != -3 && status != -1) return;
        radio.lastBadHtml = html;
    }
}
