package com.zalrabex.music90s.radio;

final class Radio77450$15 implements StreamInfoTask2.LoadListener {
  final Radio77450 activity;
  final AudioItem item;

  Radio77450$15(Radio77450 paramRadio77450, AudioItem paramAudioItem) {
    activity = paramRadio77450;
    item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2) {
    Radio77450.showLiveTrackInfo(activity, item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the message in lastBadHtml; every other code is dropped.
    if ((paramInt == -3) || (paramInt == -1))
      activity.lastBadHtml = paramString;
  }
}
