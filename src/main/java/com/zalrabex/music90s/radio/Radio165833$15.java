/*
 * Listener bound to one radio and one item at construction; a load hands the TrackInfo2 plus that
 * item to the radio's static showLiveTrackInfo.
 */
package com.zalrabex.music90s.radio;

/**
 * Passes results for item to Radio165833. Only failure codes -3 and -1 keep their text in
 * lastBadHtml.
 */
final class Radio165833$15
  implements StreamInfoTask2.LoadListener
{
  final Radio165833 radio;
  final AudioItem item;

  Radio165833$15(Radio165833 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    Radio165833.showLiveTrackInfo(radio, item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // With errorCode -2, for example, lastBadHtml keeps whatever an earlier error stored.
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadHtml = html;
  }
}
