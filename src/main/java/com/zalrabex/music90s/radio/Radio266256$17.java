/*
 * Shows dialog 2 for an item with only its title and description, emptying artist, album, year and
 * shoutcast after removing dialog 3 and clearing the track info task and pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio266256$17
    implements Runnable
{
  final Radio266256 radio;
  final AudioItem item;

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio266256.clearTrackInfoTask(radio);
    Radio266256.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio266256.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  Radio266256$17(Radio266256 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
