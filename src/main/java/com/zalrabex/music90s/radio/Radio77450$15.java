/*
 * Listener for one audio item's stream info: on success it shows the live track info, and on error
 * codes -3 or -1 it stores the URL in lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77450$15 implements StreamInfoTask2.LoadListener {
  final Radio77450 activity;
  final AudioItem item;

  Radio77450$15(Radio77450 radio, AudioItem audioItem) {
    activity = radio;
    item = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 info) {
    Radio77450.showLiveTrackInfo(activity, item, info);
  }

  @Override
  public final void onError(String url, int code) {
    if ((code == -3) || (code == -1))
      activity.lastBadHtml = url;
  }
}
