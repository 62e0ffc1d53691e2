/*
 * Runnable that opens dialog 2 for one AudioItem using only its title and description, after
 * closing dialog 3 and clearing the pending task and item.
 */
package com.zalrabex.music90s.radio;

final class Radio77449$17 implements Runnable {

  final Radio77449 owner;
  final AudioItem item;

  Radio77449$17(Radio77449 radio, AudioItem audioItem) {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio77449.clearTrackInfoTask(owner);
    Radio77449.clearPendingTrackInfoItem(owner);

    owner.trackInfoTitle = item.title;
    // Blanked so no artist, album, year or shoutcast values from an earlier track are shown.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio77449.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
