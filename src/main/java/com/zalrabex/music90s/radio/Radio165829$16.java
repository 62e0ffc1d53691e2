/*
 * Callback that turns looked-up track info for one item into the track info dialog: it removes
 * dialog 3, clears the task, fills the radio's trackInfo fields, resets scrolling and shows dialog
 * 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165829$16 implements TrackInfoCallback
{
   final Radio165829 radio;
   final AudioItem item;

   Radio165829$16(
           Radio165829 radio,
           AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(
           TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      Radio165829.clearTrackInfoTask(radio);
      radio.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         // A null result still opens the dialog, with the item's title and description and empty
         // artist, album and year.
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio165829.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      Radio165829.clearPendingTrackInfoItem(radio);
      radio.showDialog(2);
   }
}
