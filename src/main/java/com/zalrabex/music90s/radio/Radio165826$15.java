/*
 * Relays a StreamInfoTask2 result for one audio item to its Radio165826 owner.
 */
package com.zalrabex.music90s.radio;

final class Radio165826$15 implements StreamInfoTask2.LoadListener {
	 final Radio165826 owner;
     final AudioItem item;
    Radio165826$15(Radio165826 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onLoaded(TrackInfo2 info) {
        Radio165826.showLiveTrackInfo(owner, item, info);
    }

    @Override
    final public void onError(String lastBadHtml, int errorCode) {
        // Only error codes -3 and -1 keep the returned page on the owner; other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
