/*
 * Receives the result of a StreamInfoTask2 load for one AudioItem: on success it hands the item
 * and TrackInfo2 to Radio85952.showLiveTrackInfo, and on error it may keep the returned HTML in
 * radio.lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio85952$15 implements StreamInfoTask2.LoadListener
{
    Radio85952$15(Radio85952 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info)
    {
        Radio85952.showLiveTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

	final Radio85952 radio;
	final AudioItem item;
}
