/*
 * Forwards a stream-info load result for one item to the activity's live track display, and stores
 * the failing URL on the activity for two error codes.
 */
package com.zalrabex.music90s.radio;

// Implementation of StreamInfoTask2.LoadListener
final class Radio77472$15 implements StreamInfoTask2.LoadListener  {
	final Radio77472 activity;
	final AudioItem item;

    Radio77472$15(final Radio77472 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded (final TrackInfo2 result) {
        // The item is fixed at construction, so the result is shown for the item that started the
        // load.
        Radio77472.showLiveTrackInfo(activity, item, result);
    }

    @Override
    public final void onError (final String url, final int code) {
        // keep the text only for the codes -3 and -1
        if (code == -3 || code == -1) {
			activity.lastBadHtml = url;
        }
    }
}
