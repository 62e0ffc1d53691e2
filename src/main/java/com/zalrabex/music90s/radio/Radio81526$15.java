/*
 * Receives the outcome of a StreamInfoTask2 lookup for one AudioItem on a Radio81526: a result
 * goes to showLiveTrackInfo with the item, and an error with code -3 or -1 keeps its HTML in
 * lastBadHtml, other codes leaving it unchanged.
 */
package com.zalrabex.music90s.radio;

final class Radio81526$15
        implements StreamInfoTask2.LoadListener {
    final Radio81526 radio;
    final AudioItem item;

    Radio81526$15(Radio81526 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        Radio81526.showLiveTrackInfo(this.radio, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if ((code == -3) || (code == -1))
            this.radio.lastBadHtml = html;
    }
}
