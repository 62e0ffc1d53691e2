/*
 * Relays the outcome of a StreamInfoTask2 load for one audio item: a result goes to
 * Radio77478.showLiveTrackInfo, and for error codes -3 and -1 the returned HTML is kept in the
 * activity's lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77478$15 implements StreamInfoTask2.LoadListener
{

    @Override
    public final void onLoaded(TrackInfo2 trackResult)
    {
        Radio77478.showLiveTrackInfo(radio, item, trackResult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

    final Radio77478 radio;
    final AudioItem item;

    Radio77478$15(Radio77478 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
