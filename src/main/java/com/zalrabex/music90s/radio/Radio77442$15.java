/*
 * Load listener tying one Radio77442 to one item; a loaded TrackInfo2 is handed with that item to
 * the radio's static showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio77442$15 implements StreamInfoTask2.LoadListener
{
	final Radio77442	outer;
	final AudioItem		item;

	Radio77442$15(Radio77442 radio, AudioItem item)
	{
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result)
	{
		Radio77442.showLiveTrackInfo(outer, item, result);
	}

	/**
	 * Only result codes -3 and -1 keep the HTML in lastBadHtml; any other error is ignored.
	 */
	@Override
	public final void onError(String html, int resultCode)
	{
		if(resultCode == -3 || resultCode == -1)
		{
			// Each qualifying error overwrites the previous text.
			outer.lastBadHtml = html;
		}
	}
}
