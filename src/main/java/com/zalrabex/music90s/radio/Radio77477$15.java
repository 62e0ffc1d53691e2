/*
 * Receives a stream info result for one item: loaded info goes to showLiveTrackInfo with the radio
 * and item, and on error code -3 or -1 the message is kept as lastBadHtml.
 */
package com.zalrabex.music90s.radio;

final class Radio77477$15
	implements StreamInfoTask2.LoadListener
{
	
		Radio77477$15(Radio77477 radio, AudioItem item)
		{
			this.radio		 = radio;
			
			this.item = item;
		}

		@Override
		public final void onLoaded(TrackInfo2 trackInfo)
		{
			Radio77477.showLiveTrackInfo(radio, item, trackInfo);
		}

		@Override
		public final void onError(String errorMessage, int statusCode)
		{
			if (statusCode == -3
				||
				statusCode == -1)
			{
				radio.lastBadHtml = errorMessage;
			}
		}
	
	final Radio77477 radio;
	final AudioItem item;
}
