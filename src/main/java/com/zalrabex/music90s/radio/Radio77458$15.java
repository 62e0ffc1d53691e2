package com.zalrabex.music90s.radio;

final class Radio77458$15 implements TrackInfoLoader.LoadListener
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
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onProgress(String src, int progress)
	{
		// Only progress values -3 and -1 update trackInfoSource. All other values are ignored.
		if(progress == -3 || progress == -1)
		{
	               	radio.trackInfoSource = src;
		}
    	}
}
