/*
 * Passes a stream-info result for one AudioItem back to the Radio77441 instance through
 * showLiveTrackInfo. On failure it keeps the returned HTML in lastBadHtml, but only for error
 * codes -3 and -1; any other code is ignored.
 */
package com.zalrabex.music90s.radio;

final class Radio77441$15 implements StreamInfoTask2.LoadListener {
    Radio77441$15(Radio77441 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        Radio77441.showLiveTrackInfo(this.radio, this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;

            default:
                break;
        }
    }

    private final Radio77441 radio;
    private final AudioItem item ;
}
