/*
 * Receives the result of a stream-info load for one item. On success it shows live track info on
 * the activity. For error codes -3 or -1 it keeps the description in lastBadHtml, and it ignores
 * other errors.
 */
package com.zalrabex.music90s.radio;

final class Radio77464$15
implements StreamInfoTask2.LoadListener
{
	Radio77464$15 (Radio77464 activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info)
	{
		Radio77464.showLiveTrackInfo(this.radio, this.item, info);
	}

	@Override
	public final void onError(String description, int error)
	{
		if ((error == -3) || (error == -1))
		{
			this.radio.lastBadHtml = description;
		}
	}

	final Radio77464 radio;
	final AudioItem item;
}
