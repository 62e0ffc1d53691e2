/*
 * Handles a stream info lookup for one audio item. On success the track info goes to
 * showLiveTrackInfo; an error with code -3 or -1 stores its message in lastBadHtml, and other
 * errors are dropped.
 */
package com.zalrabex.music90s.radio;

final class Radio77443$15 implements StreamInfoTask2.LoadListener
{
	final Radio77443 radio;
	final AudioItem item;
	Radio77443$15(Radio77443 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackInfo2 result)
	{
		Radio77443.showLiveTrackInfo(radio, this.item, result);
	}
	 @Override
	 public final void onError(String message, int httpStatusCode)
	 {
		 if (httpStatusCode == -3 || httpStatusCode == -1)
		 {
			 this.radio.lastBadHtml = message;
		 }
	 }
}
