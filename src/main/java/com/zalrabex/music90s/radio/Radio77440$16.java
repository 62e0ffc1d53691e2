/*
 * Callback that fills the radio's track-info fields for one item and opens dialog 2 to show them.
 * Title and description come from the item, while artist, album and year come from the TrackInfo.
 */
package com.zalrabex.music90s.radio;

final class Radio77440$16
  implements TrackInfoCallback
{
  final Radio77440 radio;
  final AudioItem item;

  Radio77440$16(Radio77440 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * A null trackInfo leaves artist, album and year empty. Dialog 3 is removed before dialog 2
   * shows the fields set here.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio77440.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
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
    // The Shoutcast field is blanked in both cases.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio77440.resetTrackInfoScroll(radio);
    // The flag is set and the pending item cleared before showDialog, so dialog 2 opens with the
    // final state.
    radio.showingTrackInfo = true;
    Radio77440.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }
}
