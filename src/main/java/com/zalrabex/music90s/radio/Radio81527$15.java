/*
 * Listener that, once track info loads, hands it with its item to Radio81527.showLiveTrackInfo for
 * radio, and records the URL of some failed loads.
 */
package com.zalrabex.music90s.radio;

final class Radio81527$15 implements StreamInfoTask2.LoadListener
{
	final Radio81527 radio;
	final AudioItem item;

	Radio81527$15(Radio81527 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info)
	{
		Radio81527.showLiveTrackInfo(this.radio, this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL; every other code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			this.radio.lastBadHtml = url;
		}
	}
}
