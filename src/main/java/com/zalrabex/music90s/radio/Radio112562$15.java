/*
 * Listener for one audio item: a successful stream-info load is passed to
 * Radio112562.showLiveTrackInfo, and some errors keep the raw response on the owner.
 */
package com.zalrabex.music90s.radio;

final class Radio112562$15 implements StreamInfoTask2.LoadListener {

    final Radio112562 owner;

    final AudioItem item;

    Radio112562$15(Radio112562 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Radio112562.showLiveTrackInfo(this.owner, this.item, trackInfo2);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only codes -3 and -1 store the response; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = response;
        }
    }
}
