/*
 * Fills the track-info fields for the captured item from a lookup result, taking title and
 * description from the item itself, then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77471$16 implements TrackInfoCallback {
  final Radio77471 radio;
  final AudioItem item;

  Radio77471$16(Radio77471 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Removes dialog 3 and clears the lookup task before filling the fields and showing dialog 2.
    radio.removeDialog(3);
    Radio77471.clearTrackInfoTask(radio);
    radio.trackTitle = item.title;
    if (trackInfo != null) {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    } else {
      // A null result blanks artist, album and year instead of leaving the previous track's values
      // shown.
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    // The shoutcast field is cleared in both cases.
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio77471.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio77471.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }
}
