/*
 * Receives one audio item's stream-info result, showing live track info on success and keeping the
 * returned HTML only for error codes -3 and -1.
 */
package com.zalrabex.music90s.radio;

final class Radio77476$15 implements StreamInfoTask2.LoadListener {
  final Radio77476 radio;
  final AudioItem  item;

  Radio77476$15(Radio77476 radio, AudioItem item)
  {
    super();
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 info)
  {
    Radio77476.showLiveTrackInfo(radio, item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadHtml = html;
  }
}
