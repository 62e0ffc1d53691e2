package com.zalrabex.music90s.radio;

/* package */
final class TrackLoadListener implements TrackInfoFetcher.LoadListener {
    final Radio166068 activity;
    final AudioItem item;

    /* package */TrackLoadListener(final Radio166068 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackInfoError(final String currentHtml, final int errorState) {
        // Remember the page that could not be handled for these error states
        if (errorState == -3
                || errorState == -1) {

            // Overwrites any page kept from an earlier failure.
            activity.lastBadHtml = currentHtml;
        }
    }
}
