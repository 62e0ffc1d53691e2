package com.zalrabex.music90s.radio;

final class Radio77440$17
  implements Runnable
{
  final Radio77440 radio;
  final AudioItem item;

  Radio77440$17(Radio77440 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Fills the same fields as Radio77440$16, but only title and description. Unlike there,
   * clearPendingTrackInfoItem runs before the fields are set.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio77440.clearTrackInfoTask(radio);
    Radio77440.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio77440.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
