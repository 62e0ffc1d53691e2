/*
 * Forwards the outcome of a stream info load for one item to Radio112561, with owner and item
 * fixed at construction. A TrackInfo2 result goes to showLiveTrackInfo with that item, and
 * failures go to onError.
 */
package com.zalrabex.music90s.radio;

final class Radio112561$15 implements StreamInfoTask2.LoadListener {    
    final AudioItem item;
    final Radio112561 owner;
    
    Radio112561$15(Radio112561 _owner, AudioItem _item)
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        Radio112561.showLiveTrackInfo(owner, item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int error)
    {
        // Only error codes -3 and -1 keep the returned HTML in owner.lastBadHtml. Other failures
        // are ignored here.
        if((error == -3) || (error == -1))
            owner.lastBadHtml = html;
    }
}
