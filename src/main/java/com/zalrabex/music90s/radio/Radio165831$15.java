/*
 * Passes a stream info load result for one AudioItem back to its Radio165831: loaded info goes to
 * showLiveTrackInfo, and for error reasons -3 or -1 the HTML is kept in lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio165831$15 implements StreamInfoTask2.LoadListener {

  Radio165831$15(Radio165831 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int reason)
  {
		// Any other error reason is ignored.
		if((reason == -3) 
				|| (reason == -1))
		{
			radio.lastBadHtml = html;
		}
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    Radio165831.showLiveTrackInfo(radio, item, trackInfo);	
  }

  private final Radio165831 radio;
  private final AudioItem item;
}
