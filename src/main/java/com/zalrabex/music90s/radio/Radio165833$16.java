package com.zalrabex.music90s.radio;

final class Radio165833$16
  implements TrackInfoCallback
{
  final Radio165833 radio;
  final AudioItem item;

  Radio165833$16(Radio165833 radio1, AudioItem audioitem)
  {
    radio = radio1;
    item = audioitem;
  }

  /**
   * A null trackinfo leaves artist, album and year empty. Dialog 3 is removed before dialog 2
   * shows the fields set here.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    radio.removeDialog(3);
    Radio165833.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      radio.trackInfoArtist = trackinfo.artist;
      radio.trackInfoAlbum = trackinfo.album;
      radio.trackInfoYear = trackinfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio165833.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio165833.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }
}
