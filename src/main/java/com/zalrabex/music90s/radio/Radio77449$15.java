/*
 * Listener tied to one Radio77449 and AudioItem. A loaded result is shown as live track info, and
 * on error code -3 or -1 the html is kept in lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77449$15 implements StreamInfoTask2.LoadListener {

  final Radio77449 owner;
  final AudioItem item;

  Radio77449$15(Radio77449 radio, AudioItem audioItem) {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo) {
    Radio77449.showLiveTrackInfo(owner, item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      owner.lastBadHtml = html;
  }
}
