/*
 * Listener for one StreamInfoTask2 request about an AudioItem: loaded track info goes to
 * Radio77458.showLiveTrackInfo with the captured radio and item, and some error codes store the
 * error source in radio.lastBad7Html.
 */
package com.zalrabex.music90s.radio;

final class Radio77458$15 implements StreamInfoTask2.LoadListener
{
        final Radio77458 radio;
        final AudioItem item;	
	
        Radio77458$15(final Radio77458 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onLoaded(final TrackInfo2 trackInfo)
	{
		Radio77458.showLiveTrackInfo(radio, item, trackInfo);
	}

	@Override
	public void onError(String src, int progress)
	{
		// Only progress values -3 and -1 update lastBad7Html. All other values are ignored.
		if(progress == -3 || progress == -1)
		{
	               	radio.lastBad7Html = src;
		}
    	}
}
