package com.zalrabex.music90s.radio;

final class Radio77470$17 implements Runnable {
    Radio77470$17(Radio77470 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      Radio77470.access$5200(radio);
      Radio77470.access$5400(radio);
      // No track info on this path, so every field except title and description is blanked. This
      // keeps values from an earlier track from showing.
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio77470.access$5000(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }

    final Radio77470 radio;
    final AudioItem item;
  }
