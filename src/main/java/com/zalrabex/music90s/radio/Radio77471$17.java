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
    this$0.clearTrackInfo();
    // Here the notification is refreshed before the new fields are set.
    this$0.refreshNotification();
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.updateTrackInfoOnScreen();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
