/*
 * Passes the result of a stream-info lookup for one item to the radio screen: a loaded result is
 * shown as live track info, and for error status -1 or -3 the raw result text is kept in
 * lastBad7Html.
 */
package com.zalrabex.music90s.radio;

final class Radio77456$15 implements StreamInfoTask2.LoadListener {
  final Radio77456 radio;
  final AudioItem item;

Radio77456$15(final Radio77456 radio, final AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
}

@Override public final void onError(final String result, final int status) {
	if (status == -1 || status == -3) {
		this.radio.lastBad7Html = result;
	}
}

@Override public final void onLoaded(final TrackInfo2 streamInfo) {
	Radio77456.showLiveTrackInfo(radio, item, streamInfo);
}

}
