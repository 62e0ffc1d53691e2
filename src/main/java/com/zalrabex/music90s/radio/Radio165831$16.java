/*
 * When track info arrives for one AudioItem, fills the track info fields of the Radio165831, then
 * removes dialog 3 and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165831$16 implements TrackInfoCallback {

  Radio165831$16(Radio165831 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio165831.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    // A null result blanks the artist, album and year. The title and description always come from
    // the item, and the Shoutcast field is always blanked.
    if(trackInfo == null)
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    } else
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio165831.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio165831.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }


  private final Radio165831 radio;
  private final AudioItem item;
}
