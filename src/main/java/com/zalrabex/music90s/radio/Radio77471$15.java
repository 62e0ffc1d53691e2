package com.zalrabex.music90s.radio;

final class Radio77471$15 implements StreamInfoTask2.LoadListener {
  final /* synthetic */ Radio77471 this$0;
  final /* synthetic */ AudioItem val$item;

  Radio77471$15(Radio77471 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onLoaded(TrackInfo2 result) {
    Radio77471.showLiveTrackInfo(this$0, val$item, result);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only response codes -3 and -1 keep the returned html in lastBadHtml. Other errors are
    // dropped.
    if (responseCode == -3 || responseCode == -1) {
      this$0.lastBadHtml = html;
    }
  }
}
