package com.zalrabex.music90s.radio;

final class Radio266256$15 implements com.zalrabex.music90s.radio.StreamInfoTask2.LoadListener
{
  final Radio266256 radio;
  final AudioItem item;

  @Override
  public final void onLoaded(com.zalrabex.music90s.radio.TrackInfo2 trackInfo)
  {
    Radio266256.showLiveTrackInfo(radio, item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep html as the last track info HTML; other codes are ignored.
    if (errorCode == -3 || errorCode == -1)
    {
      radio.lastTrackInfoHtml = html;
    }
  }

  Radio266256$15(Radio266256 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
