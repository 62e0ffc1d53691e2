package com.zalrabex.music90s.radio;

final class Radio77450$17
  implements Runnable
{
  final Radio77450 activity;
  final AudioItem item;

  Radio77450$17(Radio77450 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Used when no track info is available: title and description come from the item, and every
    // other field is blanked before dialog 2 opens.
    activity.removeDialog(3);
    Radio77450.clearTrackInfoTask(activity);
    Radio77450.clearPendingTrackInfoItem(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Radio77450.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
