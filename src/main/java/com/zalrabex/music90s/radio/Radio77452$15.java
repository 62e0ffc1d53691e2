/*
 * Listener bound to the activity and item it serves: a loaded TrackInfo2 goes to
 * Radio77452.showLiveTrackInfo, and an error with code -3 or -1 stores the failing URL in
 * lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77452$15 implements StreamInfoTask2.LoadListener
{
    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        Radio77452.showLiveTrackInfo(radio, audioItem, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        if(code == -3 || code == -1)
            radio.lastBadHtml = url;
    }

    final Radio77452 radio;
    final AudioItem audioItem;

    Radio77452$15(Radio77452 activity, AudioItem item)
    {
        radio = activity;
        audioItem = item;
    }
}
