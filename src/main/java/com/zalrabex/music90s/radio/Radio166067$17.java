package com.zalrabex.music90s.radio;

final class Radio166067$17 implements Runnable {
  final Radio166067 radio;
  final AudioItem item;
  
  Radio166067$17(Radio166067 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio166067.clearTrackInfoTask(radio);
    // Unlike the info callback, this clears the pending item before filling the fields. Artist,
    // album and year are always blank here.
    Radio166067.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio166067.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
