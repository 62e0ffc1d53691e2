package com.zalrabex.music90s.radio;

/**
 * Forwards track lookup results for one AudioItem back to Radio165791.
 */
final class Radio165791$15 implements StreamInfoTask2.LoadListener {
    final Radio165791 radio;
    final AudioItem item;

    Radio165791$15(Radio165791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Saves the retrieved track info
     * @param details Retrieved info
     */
    @Override
    public final void onLoaded(final TrackInfo2 details) {
        Radio165791.showLiveTrackInfo(radio, item, details);
    }
    
    /**
     * Remembers the HTML for error codes -3 and -1
     * @param html HTML that was being processed
     * @param code Error code
     */
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the HTML. Other error codes are ignored.
        if (code == -3
            || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
