/*
 * Holds the radio and the requested track, so a StreamInfoTask2 result is tied to that track. A
 * TrackInfo2 goes to showLiveTrackInfo together with the track, and a qualifying error overwrites
 * lastBadHtml.
 */
package com.zalrabex.music90s.radio;

/**
 * Passes the loaded stream info of a track on to the activity.
 */
final class Radio81521$15 implements StreamInfoTask2.LoadListener
{
	Radio81521			radio;
	AudioItem			track;

	Radio81521$15(Radio81521 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onLoaded(TrackInfo2 info)
	{
		Radio81521.showLiveTrackInfo(radio, this.track, info);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only these two codes keep the HTML on the activity. Other failures are ignored.
		if (statusCode == -3 || statusCode == -1)
		{
			radio.lastBadHtml = html;
		}

	}
}
