/*
 * Listens for live stream info for one AudioItem: a successful load goes to
 * Radio81530.showLiveTrackInfo, and for error codes -3 and -1 the returned html is kept in the
 * radio's lastBadHtml, other errors being ignored.
 */
package com.zalrabex.music90s.radio;


final class Radio81530$15 implements StreamInfoTask2.LoadListener {
    final Radio81530 radio;
    final AudioItem item;

    Radio81530$15(Radio81530 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        Radio81530.showLiveTrackInfo(radio, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
