/*
 * Receives track info for an item and fills the radio's track info fields from the item's title
 * and description plus the result's artist, album and year. It then resets scrolling, clears the
 * task and pending item, and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio266256$16 implements com.zalrabex.music90s.radio.TrackInfoCallback
{
  final Radio266256 radio;
  final AudioItem item;

  @Override
  public final void onTrackInfo(com.zalrabex.music90s.radio.TrackInfo trackInfo)
  {
    // Dialog 3 is removed first. A null trackInfo clears artist, album and year so the previous
    // track's values are not shown.
    radio.removeDialog(3);
    Radio266256.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // The shoutcast text is emptied on both paths, because trackInfo supplies only artist, album
    // and year.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio266256.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio266256.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }

  Radio266256$16(Radio266256 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
