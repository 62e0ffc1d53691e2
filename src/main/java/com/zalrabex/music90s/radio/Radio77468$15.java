/*
 * Passes a loaded result to Radio77468.showLiveTrackInfo for the stored radio and item.
 */
package com.zalrabex.music90s.radio;

final class Radio77468$15 implements StreamInfoTask2.LoadListener 
{
	
	final Radio77468 radio;
	final AudioItem audioItem;

	Radio77468$15(Radio77468 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result)
	{
		Radio77468.showLiveTrackInfo(radio, audioItem, result);
	}

	@Override
	public final void onError(String response, int code)
	{
		// Only codes -3 and -1 store the response; other errors are ignored.
		if(code == -3 || code == -1)
			radio.lastBadHtml = response;
	}
}
