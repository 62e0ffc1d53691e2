package com.zalrabex.music90s.radio;

/**
 * This forwards the lookup result for the single item it was created with.
 */
final class Radio85952$15 implements StreamInfoTask2.LoadListener
{
    Radio85952$15(Radio85952 radio85952, AudioItem audioitem)
    {
        radio = radio85952;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackresult)
    {
        Radio85952.showLiveTrackInfo(radio, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The error text is kept only for codes -3 and -1. Other codes are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

	final Radio85952 radio;
	final AudioItem item;
}
