/*
 * Stream info listener for one audio item: results go to Radio81523.showLiveTrackInfo together
 * with the radio and the item.
 */
package com.zalrabex.music90s.radio;

final class Radio81523$15 implements StreamInfoTask2.LoadListener {
    final Radio81523 radio;
    final AudioItem item;

    Radio81523$15(Radio81523 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackResult)
    {
        Radio81523.showLiveTrackInfo(radio, item, trackResult);
    }

    @Override
    public final void onError(String message, int response_code)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error is dropped.
        if (response_code == -3 || response_code == -1)
        {
            radio.lastBadHtml = message;
        }
    }
}
