/*
 * Runnable that shows dialog 2 for one item with only its title and description, after removing
 * dialog 3 and clearing the task and pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio77470$17 implements Runnable {
    Radio77470$17(Radio77470 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      Radio77470.clearTrackInfoTask(radio);
      Radio77470.clearPendingTrackInfoItem(radio);
      radio.trackInfoTitle = item.title;
      // Blanked so values from an earlier track are not shown.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio77470.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }

    final Radio77470 radio;
    final AudioItem item;
  }
