/*
 * Listener for one radio and item. A resolved track goes to showLiveTrackInfo, and an error keeps
 * its HTML only for codes -3 and -1.
 */
package com.zalrabex.music90s.radio;

final class Radio77470$15 implements StreamInfoTask.LoadListener {
  Radio77470$15(Radio77470 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(TrackInfo2 trackInfo) {
    Radio77470.showLiveTrackInfo(radio, item, trackInfo);
  }

  @Override
  public final void onTrackError(String html, int code) {
    if (code == -3 || code == -1) {
      radio.lastBadHtml = html;
    }

  }
  final Radio77470 radio;
  final AudioItem item;
}
