/*
 * Passes loaded live track info for the stored item to Radio77454.showLiveTrackInfo, and on error
 * codes -3 or -1 keeps the returned HTML in radio.lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77454$15 implements StreamInfoTask2.LoadListener {
    final Radio77454 radio;
    final AudioItem item;

    Radio77454$15(Radio77454 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        Radio77454.showLiveTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Other error codes leave lastBadHtml unchanged.
        if ((errorCode == -3) || (errorCode == -1))
            radio.lastBadHtml = html;
    }
}
