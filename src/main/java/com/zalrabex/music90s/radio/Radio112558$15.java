/*
 * Listener handed to a stream info load: a loaded TrackInfo2 goes straight to the owner's static
 * showLiveTrackInfo, together with the item captured at construction.
 */
package com.zalrabex.music90s.radio;

/**
 * Passes results for item to Radio112558. Only failure codes -3 and -1 keep their text in
 * lastBadHtml.
 */
final class Radio112558$15
  implements StreamInfoTask2.LoadListener
{
  final Radio112558 radio;
  final AudioItem item;

  Radio112558$15(Radio112558 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 info)
  {
    Radio112558.showLiveTrackInfo(radio, item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Any other code leaves lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadHtml = html;
  }
}
