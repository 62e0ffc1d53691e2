/*
 * Listener bound to one radio and one audio item: a successful load passes both, with the result,
 * to Radio81528.showLiveTrackInfo, and an error keeps the returned html on the radio only for
 * response codes -3 and -1, ignoring any other code.
 */
package com.zalrabex.music90s.radio;

final class Radio81528$15 implements StreamInfoTask2.LoadListener
{
    final com.zalrabex.music90s.radio.Radio81528 radio;
    final com.zalrabex.music90s.radio.AudioItem item;

    Radio81528$15(final com.zalrabex.music90s.radio.Radio81528 radio, final com.zalrabex.music90s.radio.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final com.zalrabex.music90s.radio.TrackInfo2 trackResult)
    {
        com.zalrabex.music90s.radio.Radio81528.showLiveTrackInfo(this.radio, this.item, trackResult);
    }


    @Override
    public final void onError(final String html, final int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
        {
            this.radio.lastBadHtml = html;
        }
    }
}
