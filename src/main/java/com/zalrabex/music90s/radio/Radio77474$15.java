/*
 * Listener for a stream-info load that passes the loaded result, with the captured track, to
 * Radio77474.showLiveTrackInfo, and stores the HTML from errors with status -3 or -1 in the outer
 * lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77474$15 implements StreamInfoTask2.LoadListener
{
	final Radio77474 outer;
	final AudioItem track;


	Radio77474$15(final Radio77474 outer, final AudioItem track)
	{
		this.outer = outer;
		this.track = track;
	}

	@Override
	public final void onLoaded(TrackInfo2 result)
	{
		Radio77474.showLiveTrackInfo(this.outer, this.track, result);
	}

	@Override
	public final void onError(String html, final int status)
	{
		if ((status == -3) || (status == -1))
		{
			this.outer.lastBadHtml = html;
		}
	}
}
