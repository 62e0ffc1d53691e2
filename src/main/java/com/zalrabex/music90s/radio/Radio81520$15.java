package com.zalrabex.music90s.radio;

final class Radio81520$15
	implements StreamInfoTask2.LoadListener
{

	Radio81520$15(Radio81520 radio81520, AudioItem audioitem)
	{
		owner = radio81520;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2)
	{
		Radio81520.showLiveTrackInfo(owner, item, trackinfo2);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML on the owner. Other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}

	final Radio81520 owner;
	final AudioItem item;
}
