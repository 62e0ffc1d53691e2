package com.zalrabex.music90s.radio;

final class Radio77476$16 implements TrackInfoCallback {
  final Radio77476 radio;
  final AudioItem  item;

  Radio77476$16(Radio77476 radio, AudioItem item)
  {
    super();
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
    // year, and the Shoutcast field is always cleared.
    radio.removeDialog(3);
    Radio77476.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum  = trackInfo.album;
      radio.trackInfoYear   = trackInfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum  = "";
      radio.trackInfoYear   = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio77476.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio77476.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }
}
