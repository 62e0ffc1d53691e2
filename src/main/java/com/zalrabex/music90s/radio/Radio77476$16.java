package com.zalrabex.music90s.radio;

final class Radio77476$16 implements TrackInfoCallback {
  final Radio77476 radio;
  final AudioItem  item;

  Radio77476$16(Radio77476 r, AudioItem audioitem)
  {
    super();
    radio = r;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
    // year, and the Shoutcast field is always cleared.
    radio.removeDialog(3);
    Radio77476.resetTrackInfo(radio);
    radio.trackTitle = item.title;
    if (trackinfo != null) {
      radio.trackArtist = trackinfo.artist;
      radio.trackAlbum  = trackinfo.album;
      radio.trackYear   = trackinfo.year;
    }
    else {
      radio.trackArtist = "";
      radio.trackAlbum  = "";
      radio.trackYear   = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio77476.refreshTrackInfo(radio);
    radio.showingTrackInfo = true;
    Radio77476.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
