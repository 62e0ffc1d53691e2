package com.zalrabex.music90s.radio;

final class Radio77471$16 implements TrackInfoCallback {
  final /* synthetic */ Radio77471 this$0;
  final /* synthetic */ AudioItem val$item;

  Radio77471$16(Radio77471 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Removes dialog 3 and clears the lookup task before filling the fields and showing dialog 2.
    this$0.removeDialog(3);
    Radio77471.clearTrackInfoTask(this$0);
    this$0.trackTitle = val$item.title;
    if (trackInfo != null) {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Radio77471.resetTrackInfoScroll(this$0);
    this$0.showingTrackInfo = true;
    Radio77471.clearPendingTrackInfoItem(this$0);
    this$0.showDialog(2);
  }
}
