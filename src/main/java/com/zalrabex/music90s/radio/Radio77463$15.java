/*
 * Listens to a StreamInfoTask2 load for one item. A loaded TrackInfo2 goes to
 * Radio77463.showLiveTrackInfo together with that item. An error may leave its HTML in the radio's
 * lastBadHtml, and each later qualifying error overwrites it.
 */
package com.zalrabex.music90s.radio;

final class Radio77463$15 implements StreamInfoTask2.LoadListener
{
    final Radio77463 radio;
    final AudioItem item;

    Radio77463$15(Radio77463 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo)
    {
        Radio77463.showLiveTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int statusCode)
    {
        // Only status codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
