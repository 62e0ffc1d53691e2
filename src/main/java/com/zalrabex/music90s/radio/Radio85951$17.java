package com.zalrabex.music90s.radio;

/**
   * A runnable that reacts to failing to obtain detailed track information.
   */
  final class Radio85951$17 implements Runnable {
    final Radio85951 radio;
    final AudioItem item;

    Radio85951$17(Radio85951 radio2, AudioItem item2) {
      radio = radio2;
      item = item2;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      Radio85951.access$5200(radio);
      Radio85951.access$5400(radio);
      // Add Title, Album and Artist fields so they will be displayed
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      Radio85951.access$5000(radio);

      radio.showingTrackInfo = true;
      // Opened last, after the fields are set and access$5000 has run.
      radio.showDialog(2);
    }
  }
