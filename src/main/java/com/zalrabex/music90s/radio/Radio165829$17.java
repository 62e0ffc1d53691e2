/*
 * Runnable that opens the track info dialog for one item with no looked-up details: title and
 * description come from the item, the other fields are emptied, and dialog 3 gives way to dialog
 * 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165829$17 implements Runnable
{
   final Radio165829 radio;
   final AudioItem item;

   Radio165829$17(
           Radio165829 radio,
           AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Radio165829.clearTrackInfoTask(radio);
      Radio165829.clearPendingTrackInfoItem(radio);
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio165829.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
