package com.zalrabex.music90s.radio;

/**
 * Stream info listener bound to one radio and item.
 */
final class Radio165827$15 implements com.zalrabex.music90s.radio.StreamInfoTask2.LoadListener {
    
    Radio165827$15(Radio165827 radio165827, AudioItem audioitem) {
        radio = radio165827;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        Radio165827.showLiveTrackInfo(radio, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio165827 radio;
    final AudioItem item;
}
