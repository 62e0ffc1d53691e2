package com.zalrabex.music90s.radio;

final class Radio165824$15 implements StreamInfoTask2.LoadListener
{
	final Radio165824 radio;
	final AudioItem audioItem;
	
	Radio165824$15(Radio165824 radio, AudioItem audioItem)
	{
	    this.radio = radio;
	    this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result)
	{
	    Radio165824.showLiveTrackInfo(radio, audioItem, result);
	}
	
	@Override
	public final void onError(String html, int code)
	{
	    // The response body is kept only for codes -3 and -1. Other codes leave lastBad7TrackInfoHtml
	    // unchanged.
	    if (code == -3 || code == -1)
	        radio.lastBad7TrackInfoHtml = html;
	}
}
