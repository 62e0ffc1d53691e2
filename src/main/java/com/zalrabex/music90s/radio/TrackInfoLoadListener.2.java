package com.zalrabex.music90s.radio;

final class TrackInfoLoadListener implements StreamInfoTask2.LoadListener {    
    final AudioItem item;
    final Radio112561 owner;
    
    TrackInfoLoadListener(Radio112561 _owner, AudioItem _item)
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onLoadFailed(String html, int error)
    {
        // Only error codes -3 and -1 keep the returned HTML in owner.lastBadHtml. Other failures
        // are ignored here.
        if((error == -3) || (error == -1))
            owner.lastBadHtml = html;
    }
}
