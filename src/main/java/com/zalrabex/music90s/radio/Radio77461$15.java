/*
 * Passes a StreamInfoTask2 result on: loaded track info goes to Radio77461.showLiveTrackInfo with
 * the captured item, while an error with cause -3 or -1 keeps the returned html in
 * radio.lastBadHtml; other causes are ignored.
 */
package com.zalrabex.music90s.radio;

final class Radio77461$15 implements StreamInfoTask2.LoadListener {
    
    final Radio77461 radio;
    final AudioItem item;
    
    Radio77461$15(Radio77461 radio, AudioItem item) {
        
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 info) {
        
        Radio77461.showLiveTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String html, int cause) {

        if (cause == -3) {

            radio.lastBadHtml = html;
        } else if (cause == -1) {
            
            radio.lastBadHtml = html;
        }
    }
}
