package com.zalrabex.music90s.radio;

final class Radio77480$15 implements StreamInfoTask2.LoadListener
{
    final Radio77480 radio;

    final AudioItem val$item;

    Radio77480$15(Radio77480 radio1, AudioItem audioitem)
    {
        radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message. Other error codes are dropped silently.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        // Forwards the result together with the item captured when the listener was created.
        Radio77480.showLiveTrackInfo(radio, val$item, trackinfo2);
    }
}
