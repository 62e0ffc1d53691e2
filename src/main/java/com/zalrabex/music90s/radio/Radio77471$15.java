/*
 * Forwards a loaded live track result for the captured item to Radio77471.showLiveTrackInfo; on
 * error it keeps the returned html only for codes -3 and -1.
 */
package com.zalrabex.music90s.radio;

final class Radio77471$15 implements StreamInfoTask2.LoadListener {
  final Radio77471 radio;
  final AudioItem item;

  Radio77471$15(Radio77471 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 result) {
    Radio77471.showLiveTrackInfo(radio, item, result);
  }

  @Override
  public final void onError(String html, int responseCode) {
    if (responseCode == -3 || responseCode == -1) {
      radio.lastBadHtml = html;
    }
  }
}
