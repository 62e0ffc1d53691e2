/*
 * Listens to a StreamInfoTask2 request for one AudioItem, passing a loaded result to
 * Radio81520.showLiveTrackInfo and keeping the returned HTML in owner.lastBadHtml for error codes
 * -3 or -1.
 */
package com.zalrabex.music90s.radio;

final class Radio81520$15
	implements StreamInfoTask2.LoadListener
{

	Radio81520$15(Radio81520 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info)
	{
		Radio81520.showLiveTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}

	final Radio81520 owner;
	final AudioItem item;
}
