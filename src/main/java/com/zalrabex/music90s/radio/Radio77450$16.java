/*
 * Handles a track-info result for one item. It removes dialog 3, clears the activity's track-info
 * task and pending item, and takes title and description from the item. Artist, album and year
 * come from the result, or are empty strings when it is null. Shoutcast is always cleared, the
 * scroll is reset, and dialog 2 is shown.
 */
package com.zalrabex.music90s.radio;

final class Radio77450$16
  implements TrackInfoCallback
{
  final Radio77450 activity;
  final AudioItem item;

  Radio77450$16(Radio77450 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Radio77450.clearTrackInfoTask(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Radio77450.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    Radio77450.clearPendingTrackInfoItem(activity);
    activity.showDialog(2);
  }
}
