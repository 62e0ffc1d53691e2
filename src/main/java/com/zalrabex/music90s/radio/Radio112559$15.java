/*
 * Stream info listener for Radio112559 that carries one item: onLoaded forwards the TrackInfo2 and
 * that item to the owner's static showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio112559$15 implements StreamInfoTask2.LoadListener
{
private final Radio112559 radio;
private final AudioItem item;

Radio112559$15(Radio112559 radio, AudioItem item)
{
    this.radio = radio;
    this.item = item;
}

@Override
public final void onLoaded(TrackInfo2 info)
{
	Radio112559.showLiveTrackInfo(radio, item, info);
} 

@Override
public final void onError(String html, int errorCode)
{
	// Only error codes -3 and -1 keep the returned html. Other errors are ignored here.
	if (errorCode == -3 || errorCode == -1)
	{
		// A later -3 or -1 failure overwrites the stored HTML.
		radio.lastBadHtml = html;
	}
}

};
