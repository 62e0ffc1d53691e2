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

  Radio112558$15(Radio112558 radio1, AudioItem audioitem)
  {
    radio = radio1;
    item = audioitem;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackresult)
  {
    Radio112558.showLiveTrackInfo(radio, item, trackresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    if ((i == -3) || (i == -1))
      radio.lastBadHtml = s;
  }
}
