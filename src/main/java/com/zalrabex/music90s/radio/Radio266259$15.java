/*
 * Listener that shows live track info on the radio screen for one item once stream info loads, and
 * keeps the returned HTML on the radio for error codes -3 and -1.
 */
package com.zalrabex.music90s.radio;

final class Radio266259$15 implements StreamInfoTask2.LoadListener
{
    final Radio266259 radio;
    final AudioItem item;

    @Override
    final public void onLoaded(final TrackInfo2 trackInfo2) {
        Radio266259.showLiveTrackInfo(this.radio, this.item, trackInfo2);
    }

    @Override
    final public void onError(final String html, final int errorCode) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    Radio266259$15(final Radio266259 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
}
