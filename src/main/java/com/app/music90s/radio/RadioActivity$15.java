package com.app.music90s.radio;

/**
 * Listener bound to one audio item and its owning activity.
 */
final class RadioActivity$15 implements StreamInfoTask2.LoadListener {

	final AudioItem item;

	final RadioActivity owner;

	RadioActivity$15(RadioActivity activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	// Passes the loaded info on to the activity
	@Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        RadioActivity.showLiveTrackInfo(owner, item, trackInfo);
    }

    // Keeps the HTML for the error codes -1 and -3
	@Override
    public final void onLoadError(String html, int error) {
        // Only error codes -1 and -3 keep the HTML. Other errors leave lastBadHtml unchanged.
        if (error == -3 || error == -1)
            owner.lastBadHtml = html;
    }
}
