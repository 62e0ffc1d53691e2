/*
 * Callback that fills the owner's track-info fields from a TrackInfo for one AudioItem. It closes
 * dialog 3, clears the pending task and item, then shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77449$16 implements TrackInfoCallback {

  final Radio77449 owner;
  final AudioItem item;

  Radio77449$16(Radio77449 radio, AudioItem audioItem) {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Radio77449.clearTrackInfoTask(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio77449.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    Radio77449.clearPendingTrackInfoItem(owner);
    owner.showDialog(2);
  }
}
