/*
 * Closes dialog 3, clears the pending track-info task and item, then opens dialog 2 with the
 * item's title and description and blank artist, album, year and Shoutcast fields.
 */
package com.zalrabex.music90s.radio;

final class Radio77476$17 implements Runnable {
  final Radio77476 radio;
  final AudioItem  item;

  Radio77476$17(Radio77476 radio, AudioItem item)
  {
    super();
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio77476.clearTrackInfoTask(radio);
    Radio77476.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio77476.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
