/*
 * Listener bound to one Radio77483 and AudioItem: a successful load is shown through
 * showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio77483$15 implements StreamInfoTask2.LoadListener {

	final Radio77483 radio;
	final AudioItem item;

	Radio77483$15(Radio77483 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
		Radio77483.showLiveTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the html; other error codes change nothing.
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
