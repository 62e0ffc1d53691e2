/*
 * Listener for one item's stream info: a result goes to Radio165829.showLiveTrackInfo, error codes
 * -1 and -3 store the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.zalrabex.music90s.radio;

final class Radio165829$15 implements StreamInfoTask2.LoadListener {
   final Radio165829 radio;
   final AudioItem item;

   Radio165829$15(
           Radio165829 radio,
           AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onLoaded(
           TrackInfo2 result)
   {
      Radio165829.showLiveTrackInfo(radio, item, result);
   }

   @Override
   public final void onError(
           String html,
           int error)
   {
      switch (error)
      {
      case -3:
      case -1:
         radio.lastBadHtml = html;
         break;
      }
   }
}
