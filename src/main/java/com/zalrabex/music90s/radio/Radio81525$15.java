/*
 * Carries the owner and the requested item into a StreamInfoTask2 load. onLoaded forwards the
 * TrackInfo2 and that item to Radio81525.showLiveTrackInfo. onError may keep the error text in
 * lastBadHtml, where a later qualifying error replaces it.
 */
package com.zalrabex.music90s.radio;

final class Radio81525$15 implements StreamInfoTask2.LoadListener
{
    final Radio81525 owner;
    final AudioItem item;

    Radio81525$15(Radio81525 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        Radio81525.showLiveTrackInfo(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onError(String error, int errorCode)
    {
        // Only codes -3 and -1 record the error text as lastBadHtml. Other codes are ignored.
        if (errorCode == -3
        ||  errorCode == -1) {
            this.owner.lastBadHtml = error;
        }
    }
}
