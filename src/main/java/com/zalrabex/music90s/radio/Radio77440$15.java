/*
 * Listener for one item: it passes a loaded TrackInfo2 to Radio77440.showLiveTrackInfo, and on
 * error codes -3 or -1 it stores the failing URL in the radio's lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77440$15
  implements StreamInfoTask2.LoadListener
{
  final Radio77440 radio;
  final AudioItem item;

  Radio77440$15(Radio77440 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 result)
  {
    Radio77440.showLiveTrackInfo(radio, item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
      radio.lastBadHtml = url;
  }
}
