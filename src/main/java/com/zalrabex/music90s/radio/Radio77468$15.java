package com.zalrabex.music90s.radio;

final class Radio77468$15 implements StreamInfoTask2.LoadListener 
{
	
	final Radio77468 this$0;
	final AudioItem audioItem;

	Radio77468$15(Radio77468 radio77468, AudioItem audioitem)
	{
		this$0 = radio77468;
		audioItem = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackresult)
	{
		Radio77468.showLiveTrackInfo(this$0, audioItem, trackresult);
	}

	@Override
	public final void onError(String response, int code)
	{
		// Only codes -3 and -1 keep the response in lastBadHtml. Other errors are dropped.
		if(code == -3 || code == -1)
			this$0.lastBadHtml = response;
	}
}
