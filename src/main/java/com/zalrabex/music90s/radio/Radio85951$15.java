/*
 * Listener for one StreamInfoTask2 load. A successful TrackInfo2 is passed on with the captured
 * item to Radio85951.showLiveTrackInfo. A qualifying error overwrites the radio's lastBadHtml, and
 * any other code changes nothing.
 */
package com.zalrabex.music90s.radio;

/**
   * A listener that processes track info results.
   */
  final class Radio85951$15 implements StreamInfoTask2.LoadListener {
    final Radio85951 radio;
    final AudioItem item;

    Radio85951$15(Radio85951 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
      // Forwards the result with the item it was requested for, so the radio knows which track it
      // belongs to.
      Radio85951.showLiveTrackInfo(radio, item, trackInfo);
    }

	@Override
	public final void onError(String html, int errorCode) {
		// Only save HTML for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml  = html;
		}
      
    }
  }
