/*
 * Listener that passes loaded stream track info for the captured item to
 * Radio166067.showLiveTrackInfo; on error codes -3 or -1 it keeps the returned HTML in lastBadHtml
 * and ignores other codes.
 */
package com.zalrabex.music90s.radio;

final class Radio166067$15 implements StreamInfoTask2.LoadListener {
  final Radio166067 radio;
  final AudioItem item;
  
  Radio166067$15(Radio166067 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void onLoaded(TrackInfo2 result) {
    Radio166067.showLiveTrackInfo(radio, item, result);
  }
  @Override
  public final void onError(String html, int error) {
    if (error == -3 || error == -1) {
      radio.lastBadHtml = html;
    }
  }
}
