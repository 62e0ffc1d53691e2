/*
 * Listener that shows live track info on the outer Radio81518 when a load succeeds; on error codes
 * -3 or -1 it keeps the error text in lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio81518$15 implements StreamInfoTask2.LoadListener {
	final Radio81518 outer;
    final AudioItem item;

	Radio81518$15(final Radio81518 outer, final AudioItem item) {
		super();
        this.outer = outer;
        this.item = item;
	}

    @Override
	public final void onLoaded(final TrackInfo2 result) {
		Radio81518.showLiveTrackInfo(this.outer, this.item, result);
	}

    @Override
	public final void onError(final String stackTraceString, final int errorCode) {
		if (errorCode == -3 || 
				errorCode == -1) {
			this.outer.lastBadHtml = stackTraceString;
		}
	}
}
