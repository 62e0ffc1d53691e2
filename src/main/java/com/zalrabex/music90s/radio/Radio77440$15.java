package com.zalrabex.music90s.radio;

/**
 * Passes results for item to Radio77440. Only failure codes -3 and -1 keep their text in
 * lastBadHtml.
 */
final class Radio77440$15
  implements StreamInfoTask.ResultListener
{
  final Radio77440 radio;
  final AudioItem item;

  Radio77440$15(Radio77440 radio1, AudioItem audioitem)
  {
    radio = radio1;
    item = audioitem;
  }

  @Override
  public final void onResult(TrackResult trackresult)
  {
    Radio77440.access$3100(radio, item, trackresult);
  }

  @Override
  public final void onFailure(String s, int i)
  {
    if ((i == -3) || (i == -1))
      radio.lastBadHtml = s;
  }
}
