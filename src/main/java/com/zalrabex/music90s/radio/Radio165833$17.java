/*
 * Runnable bound to one item that opens dialog 2 for it without any lookup result, after closing
 * dialog 3 and clearing the task and the pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio165833$17
  implements Runnable
{
  final Radio165833 radio;
  final AudioItem item;

  Radio165833$17(Radio165833 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Fills the same fields as Radio165833$16, but only title and description. Unlike there,
   * clearPendingTrackInfoItem runs before the fields are set.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio165833.clearTrackInfoTask(radio);
    Radio165833.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are set to empty strings rather than left alone, so values
    // from a previous track never appear.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio165833.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
