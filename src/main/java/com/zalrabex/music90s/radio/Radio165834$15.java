/*
 * Load listener holding one radio and one item; a successful load passes the TrackInfo2 with that
 * item to Radio165834.showLiveTrackInfo, and selected errors store their html on the radio.
 */
package com.zalrabex.music90s.radio;

final class Radio165834$15
            implements StreamInfoTask2.LoadListener
    {
        final Radio165834 radio;
        final AudioItem item;

        Radio165834$15(Radio165834 radio, AudioItem item)
        {
        	this.radio = radio;
        	this.item = item;	
        }

        @Override
        public final void onLoaded(TrackInfo2 trackInfo2) {
            Radio165834.showLiveTrackInfo(radio, this.item, trackInfo2);
        }

        /**
         * Each qualifying error overwrites lastBadHtml, so it holds only the most recent one.
         */
        @Override
        public final void onError(String html, int errorCode) {
        	// Only error codes -3 and -1 keep the returned html on radio.lastBadHtml; other codes
        	// are ignored.
        	if (errorCode == -3 || errorCode == -1) radio.lastBadHtml = html;
        }
    }
