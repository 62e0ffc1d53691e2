package com.zalrabex.music90s.radio;

final class Radio112566$17
  implements Runnable
{
  final Radio112566 radio;
  final AudioItem item;

  Radio112566$17(final Radio112566 radio, final AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }
  /**
   * Opens dialog 2 with only the item's title and description, leaving artist, year, album and
   * shoutcast blank.
   */
  public final void run()
  {
    radio.removeDialog(3);
    Radio112566.clearTrackInfoTask(radio);

    Radio112566.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoYear = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio112566.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
