package com.zalrabex.music90s.radio;

/**
   * A runnable that reacts to failing to obtain detailed track information.
   */
  final class ShowTrackInfoRunnable implements Runnable {
    final Radio85951 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio85951 radio2, AudioItem item2) {
      radio = radio2;
      item = item2;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      radio.stopTrackInfoLookup();
      radio.resetTrackInfoDialog();
      // Add Title, Album and Artist fields so they will be displayed
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      radio.updateTrackInfo();

      radio.showingTrackInfo = true;
      // Opened last, after the fields are set and updateTrackInfo() has run.
      radio.showDialog(2);
    }
  }
