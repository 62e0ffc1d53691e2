/*
 * Listener for a live stream-info request: a result is shown through Radio77482.showLiveTrackInfo,
 * and for error codes -3 or -1 the returned HTML is kept in radio.lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77482$15 implements StreamInfoTask2.LoadListener
{
    final Radio77482 radio;
    final AudioItem item;

    // Constructor
	Radio77482$15(final Radio77482 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackInfo2 trackInfo)
	{
		Radio77482.showLiveTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
