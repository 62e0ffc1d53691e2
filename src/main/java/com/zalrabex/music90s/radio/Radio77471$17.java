/*
 * Shows dialog 2 for the captured item without any lookup result: title and description come from
 * the item, and artist, album, year and shoutcast are blanked so no earlier track's values remain.
 */
package com.zalrabex.music90s.radio;

final class Radio77471$17 implements Runnable {
  final Radio77471 radio;
  final AudioItem item;

  Radio77471$17(Radio77471 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio77471.clearTrackInfoTask(radio);
    // Here the pending item is cleared before the new fields are set.
    Radio77471.clearPendingTrackInfoItem(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio77471.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
