/*
 * Opens dialog 2 for one item using none of the lookup fields. Dialog 3 is removed, the task is
 * cleared, and the item's title and description are stored with artist, album, year and
 * trackInfoShoutcast emptied. The scroll is then reset and showingTrackInfo is set.
 */
package com.zalrabex.music90s.radio;

/**
   * A runnable that reacts to failing to obtain detailed track information.
   */
  final class Radio85951$17 implements Runnable {
    final Radio85951 radio;
    final AudioItem item;

    Radio85951$17(Radio85951 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      Radio85951.clearTrackInfoTask(radio);
      // Cleared before the fields are set, unlike Radio85951$16, which clears it after.
      Radio85951.clearPendingTrackInfoItem(radio);
      // Add Title, Album and Artist fields so they will be displayed
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      Radio85951.resetTrackInfoScroll(radio);

      radio.showingTrackInfo = true;
      // Opened last, after the fields are set and resetTrackInfoScroll has run.
      radio.showDialog(2);
    }
  }
