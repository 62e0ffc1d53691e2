/*
 * Handles a finished track info lookup: it closes dialog 3 and clears the task and the pending
 * item. It fills the radio's track info fields from the item's title and description plus the
 * returned artist, album and year, clears the shoutcast field, resets the scroll and then opens
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77454$16 implements TrackInfoCallback
{
  final Radio77454 radio;
  final AudioItem item;

  Radio77454$16(Radio77454 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio77454.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    // A null trackInfo clears artist, album and year so dialog 2 never shows values left from an
    // earlier station.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio77454.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio77454.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }
}
