package com.zalrabex.music90s.radio;

final class Radio81519$15 implements StreamInfoTask2.LoadListener {
    
    final Radio81519 this$0;
    final AudioItem item;

    Radio81519$15(Radio81519 radio81519, AudioItem audioitem) {
        this$0 = radio81519;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info2) {
        Radio81519.showLiveTrackInfo(this$0, item, info2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the URL in lastBadUrl. Other errors leave it
        // unchanged.
        if (i == -3 || i == -1)
            this$0.lastBadUrl = s;
    }
}
