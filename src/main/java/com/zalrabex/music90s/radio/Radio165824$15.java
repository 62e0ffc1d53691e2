package com.zalrabex.music90s.radio;

final class Radio165824$15 implements TrackInfoTask.ResultListener
{
	final Radio165824 radio;
	final AudioItem audioItem;
	
	Radio165824$15(Radio165824 radio, AudioItem audioItem)
	{
	    this.radio = radio;
	    this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult result)
	{
	    Radio165824.access$3100(radio, audioItem, result);
	}
	
	@Override
	public final void onResponse(String html, int code)
	{
	    // The response body is kept only for codes -3 and -1. Other codes leave lastTrackInfoHtml
	    // unchanged.
	    if (code == -3 || code == -1)
	        radio.lastTrackInfoHtml = html;
	}
}
