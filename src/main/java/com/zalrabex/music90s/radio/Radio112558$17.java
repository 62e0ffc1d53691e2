/*
 * Runnable for showing an item's details without a lookup: each run drops the pending lookup task
 * and item, then fills the owner's trackInfo fields from the item alone.
 */
package com.zalrabex.music90s.radio;

final class Radio112558$17
  implements Runnable
{
  final Radio112558 radio;
  final AudioItem item;

  Radio112558$17(Radio112558 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Fills the same fields as Radio112558$16, but only title and description. Unlike there,
   * clearPendingTrackInfoItem runs before the fields are set.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio112558.clearTrackInfoTask(radio);
    Radio112558.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio112558.resetTrackInfoScroll(radio);
    // The flag is set before showDialog(2), so it is already true when the dialog is requested.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
