/*
 * Callback that fills the radio's track-info fields for one item, clears the task and pending
 * item, and swaps dialog 3 for dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77470$16 implements TrackInfoCallback {
    Radio77470$16(Radio77470 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
      radio.removeDialog(3);
      Radio77470.clearTrackInfoTask(radio);
      radio.trackInfoTitle = item.title;
      // A null result leaves artist, album and year empty rather than null. Title and description
      // always come from the item.
      if(trackInfo != null) {
        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;
      } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio77470.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      Radio77470.clearPendingTrackInfoItem(radio);
      radio.showDialog(2);
    }

    final Radio77470 radio;
    final AudioItem item;
  }
