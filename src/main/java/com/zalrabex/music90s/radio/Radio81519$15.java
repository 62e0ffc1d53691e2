/*
 * Receives the result of a stream info load for one item, passing the info to showLiveTrackInfo
 * with the captured radio and item.
 */
package com.zalrabex.music90s.radio;

final class Radio81519$15 implements StreamInfoTask2.LoadListener {
    
    final Radio81519 radio;
    final AudioItem item;

    Radio81519$15(Radio81519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Radio81519.showLiveTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes record the URL as lastBadUrl; any other code is ignored.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadUrl = url;
    }
}
