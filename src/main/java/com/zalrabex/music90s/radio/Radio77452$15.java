package com.zalrabex.music90s.radio;

final class Radio77452$15 implements StreamInfoTask2.LoadListener
{
    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        // Passes along the audioItem captured at construction together with the result.
        Radio77452.showLiveTrackInfo(this$0, audioItem, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other errors are dropped.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Radio77452 this$0;
    final AudioItem audioItem;

    Radio77452$15(Radio77452 activity, AudioItem audioitem)
    {
        this$0 = activity;
        audioItem = audioitem;
    }
}
