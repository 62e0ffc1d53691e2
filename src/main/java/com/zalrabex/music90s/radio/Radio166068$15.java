/*
 * Receives the result of a StreamInfoTask2 load for one AudioItem. A successful result is passed,
 * with the item, to Radio166068.showLiveTrackInfo. For error states -3 and -1 the page text is
 * stored in the activity's lastBadHtml, and other error states are ignored.
 */
package com.zalrabex.music90s.radio;

/* package */
final class Radio166068$15 implements StreamInfoTask2.LoadListener {
    final Radio166068 activity;
    final AudioItem item;

    /* package */Radio166068$15(final Radio166068 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 result) {
        Radio166068.showLiveTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(final String currentHtml, final int errorState) {
        // Remember the page that could not be handled for these error states
        if (errorState == -3
                || errorState == -1) {

            activity.lastBadHtml = currentHtml;
        }
    }
}
