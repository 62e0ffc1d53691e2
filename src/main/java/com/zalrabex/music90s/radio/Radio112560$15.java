/*
 * Handles the result of a stream info load for one audio item, passing loaded info to Radio112560
 * for display and recording the URL on some errors.
 */
package com.zalrabex.music90s.radio;

/**
 * Listener for loading the track info of an item.
 */
final class Radio112560$15
	implements StreamInfoTask2.LoadListener
{
	final Radio112560 radio;
	final AudioItem item;
	Radio112560$15 (Radio112560 rad, AudioItem it)
	{
		this.radio = rad;
		this.item = it;
	}
	@Override
	public final void onLoaded (TrackInfo2 info)
	{
		Radio112560.showLiveTrackInfo (radio, item, info);
	}
	@Override
	public final void onError (
			String url,
			int errorCode
		)
	{
		// Only codes -3 and -1 store the URL in lastBadHtml; any other error code is ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			radio.lastBadHtml = url;
		}
	}
}
