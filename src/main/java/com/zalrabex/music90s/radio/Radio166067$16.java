/*
 * Callback run with fetched track info: it removes dialog 3, clears the track-info task, fills the
 * radio's track-info fields from the captured item and the info, clears the pending item, then
 * shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio166067$16 implements TrackInfoCallback {
  final Radio166067 radio;
  final AudioItem item;
  
  Radio166067$16(Radio166067 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    Radio166067.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    // A null info leaves artist, album and year as empty strings rather than null; title and
    // description come from the item either way.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio166067.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio166067.clearPendingTrackInfoItem(radio);
    radio.showDialog(2);
  }
}
