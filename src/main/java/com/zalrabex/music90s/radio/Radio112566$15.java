package com.zalrabex.music90s.radio;

final class Radio112566$15
  implements StreamInfoTask2.LoadListener
{
  final Radio112566 radio;
  final AudioItem item;
  
  Radio112566$15(final Radio112566 radio, final AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }
  public final void onLoaded(TrackInfo2 result)
  {
    Radio112566.showLiveTrackInfo(radio, item, result);
  }
  public final void onError(String message, int errorCode)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; other errors are
    // dropped.
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadHtml = message;
  }
}
