/*
 * Listener tied to one Radio81529 and AudioItem: a loaded result goes to
 * Radio81529.showLiveTrackInfo with that item, while an error only keeps its html on the radio.
 */
package com.zalrabex.music90s.radio;

final class Radio81529$15 implements StreamInfoTask2.LoadListener {
    final Radio81529 radio;
    final AudioItem item;

    Radio81529$15(Radio81529 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        Radio81529.showLiveTrackInfo(radio, this.item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // For any other response code the html is dropped.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
