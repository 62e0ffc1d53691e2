/*
 * Listener for a stream-info load tied to one outer instance and item: a result is passed on to
 * Radio112564.showLiveTrackInfo, and an error may record its HTML.
 */
package com.zalrabex.music90s.radio;

final class Radio112564$15 implements StreamInfoTask2.LoadListener {
    final Radio112564 outer;
    final AudioItem item;

    Radio112564$15(final Radio112564 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 info) {
        Radio112564.showLiveTrackInfo(this.outer, this.item, info);
    }

    @Override
    public final void onError(final String html, final int step) {
        // Only steps -3 and -1 store the HTML in lastBadHtml; any other step leaves the earlier
        // value.
        switch (step) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                break;
        }
    }
}
