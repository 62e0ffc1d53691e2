package com.zalrabex.music90s.radio;

final class Radio77471$17 implements Runnable {
  final /* synthetic */ Radio77471 this$0;
  final /* synthetic */ AudioItem val$item;

  Radio77471$17(Radio77471 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Radio77471.clearTrackInfoTask(this$0);
    // Here the pending item is cleared before the new fields are set.
    Radio77471.clearPendingTrackInfoItem(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Radio77471.resetTrackInfoScroll(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
