package com.zalrabex.music90s.radio;

final class Radio266256$15 implements com.zalrabex.music90s.radio.StreamInfoTask2.LoadListener
{
  final Radio266256 radio;
  final AudioItem item;

  @Override
  public final void onLoaded(com.zalrabex.music90s.radio.TrackInfo2 trackinfo2)
  {
    Radio266256.showLiveTrackInfo(radio, item, trackinfo2);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 keep s as the last track info HTML; other codes are ignored.
    if (i == -3 || i == -1)
    {
      radio.lastTrackInfoHtml = s;
    }
  }

  Radio266256$15(Radio266256 radio266256, AudioItem audioitem)
  {
    radio = radio266256;
    item = audioitem;
  }
}
