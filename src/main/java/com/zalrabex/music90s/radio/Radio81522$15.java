/*
 * Listener that passes one track's StreamInfoTask2 result back to the radio it was built with: a
 * load goes to Radio81522.showLiveTrackInfo, and for error codes -3 and -1 the message is kept in
 * radio.lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio81522$15 implements StreamInfoTask2.LoadListener
{
    final Radio81522  radio;
    final AudioItem   track;

    @Override
    public final void onLoaded (TrackInfo2 trackInfo)
    {
        Radio81522.showLiveTrackInfo (radio, track, trackInfo);
    }

    @Override
    public final void onError (String message, int code)
    {
        // Any other error code is ignored, leaving lastBadHtml unchanged.
        if (code == -3 || code == -1)
        {
            radio.lastBadHtml = message;
        }
    }

    Radio81522$15(Radio81522 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }
}
