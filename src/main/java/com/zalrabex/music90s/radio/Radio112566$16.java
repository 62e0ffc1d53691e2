/*
 * Receives the result of a track-info lookup for one AudioItem. It closes dialog 3, clears the
 * activity's pending task and item, fills the activity's track-info fields from the result and the
 * item, and opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio112566$16
  implements TrackInfoCallback
{
  final Radio112566 radio;
  final AudioItem item;
  
  Radio112566$16(final Radio112566 radio, final AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }
  /**
   * A null trackInfo still opens dialog 2, with blank artist, album and year.
   */
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio112566.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoYear = trackInfo.year;
      radio.trackInfoAlbum = trackInfo.album;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoYear = "";
      radio.trackInfoAlbum = "";
    }

    // The shoutcast field is always blank on this path, whatever the lookup returned.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio112566.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio112566.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }
}
