/*
 * Load listener that hands a TrackInfo2 to Radio77444.showLiveTrackInfo together with the item
 * fixed at construction, and records some error text on the radio.
 */
package com.zalrabex.music90s.radio;

/**
 * Forwards search results for one item to its Radio77444 instance.
 */
final class Radio77444$15
implements StreamInfoTask2.LoadListener {
    final Radio77444 radio;
    final AudioItem item;

    Radio77444$15(Radio77444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        Radio77444.showLiveTrackInfo(this.radio, this.item, result);
    }

    /**
     * With code -2 the previous lastBadHtml stays; with -1 the new message replaces it.
     */
    @Override
    public final void onError(String message, int code) {
        // Only messages with codes -3 and -1 are kept. All other codes are ignored.
        if (code == -3 || code == -1)
            this.radio.lastBadHtml = message;
    }
}
