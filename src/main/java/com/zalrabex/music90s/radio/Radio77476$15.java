package com.zalrabex.music90s.radio;

final class Radio77476$15 implements StreamInfoTask2.LoadListener {
  final Radio77476 radio;
  final AudioItem  item;

  Radio77476$15(Radio77476 r, AudioItem audioitem)
  {
    super();
    radio = r;
    item = audioitem;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackinfo2)
  {
    Radio77476.showLiveTrackInfo(radio, item, trackinfo2);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 store the message; any other error code is ignored.
    if ((i == -3) || (i == -1))
      radio.lastBadHtml = s;
  }
}
