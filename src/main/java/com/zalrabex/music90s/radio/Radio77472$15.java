package com.zalrabex.music90s.radio;

// Implementation of StreamInfoTask.ResultListener
final class Radio77472$15 implements StreamInfoTask.ResultListener  {
	final Radio77472 activity;
	final AudioItem item;

    Radio77472$15(final Radio77472 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult (final TrackResult result) {
        // Passes the result on together with the item it was requested for.
        activity.onStreamInfoResult(item, result);
    }

    @Override
    public final void onError (final String s, final int n) {
        // keep the text only for the codes -3 and -1
        if (n == -3 || n == -1) {
			// Other codes are ignored; lastBadHtml holds only the latest matching text.
			activity.lastBadHtml = s;
        }
    }
}
