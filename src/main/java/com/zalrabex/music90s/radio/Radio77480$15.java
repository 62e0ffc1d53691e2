/*
 * Load listener for one radio and audio item: loaded track info goes to showLiveTrackInfo, and for
 * error codes -3 or -1 the returned HTML is kept on the radio.
 */
package com.zalrabex.music90s.radio;

final class Radio77480$15 implements StreamInfoTask2.LoadListener
{
    final Radio77480 radio;

    final AudioItem item;

    Radio77480$15(Radio77480 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 info)
    {
        Radio77480.showLiveTrackInfo(radio, item, info);
    }
}
