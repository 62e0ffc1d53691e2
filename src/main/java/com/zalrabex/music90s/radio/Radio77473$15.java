/*
 * Bridges a StreamInfoTask2 load for one item to Radio77473. A TrackInfo2 result is passed with
 * the item to showLiveTrackInfo, and on error the HTML may be stored in lastBadHtml, replacing any
 * earlier one.
 */
package com.zalrabex.music90s.radio;

// Receives the result of loading track info; keeps the HTML of failed responses.
final class Radio77473$15 implements StreamInfoTask2.LoadListener {
    final Radio77473 radio;
    final AudioItem item;

    Radio77473$15(Radio77473 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Radio77473.showLiveTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the response HTML in lastBadHtml; other codes leave it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
