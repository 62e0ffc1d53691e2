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
	public final void onLoaded(final TrackInfo2 trackInfo2)
	{
		Radio77482.showLiveTrackInfo(radio, item, trackInfo2);
	}

	@Override
	public final void onError(final String s, final int i)
	{
		// Only codes -3 and -1 keep the passed string in lastBadHtml; other codes are ignored.
		if ((i == -3) || (i == -1))
		{
			radio.lastBadHtml = s;
		}
	}
}
