package com.zalrabex.music90s.radio;

final class Radio165831$17 implements Runnable {

  Radio165831$17(Radio165831 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Unlike the callback version, all metadata fields are blanked here, and the pending item
    // is cleared before showingTrackInfo is set.
    radio.removeDialog(3);
    Radio165831.clearTrackInfoTask(radio);
    Radio165831.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio165831.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  private final Radio165831 radio;
  private final AudioItem item;
}
