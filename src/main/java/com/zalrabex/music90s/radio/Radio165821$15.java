/*
 * Listener for a stream-info load: a loaded TrackInfo2 is shown as live track info for the given
 * item on the Radio165821, and certain error reasons keep the returned HTML.
 */
package com.zalrabex.music90s.radio;

final class Radio165821$15 implements StreamInfoTask2.LoadListener {
	final Radio165821 radio;
	final AudioItem item;

	Radio165821$15(Radio165821 radio, AudioItem item){
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		Radio165821.showLiveTrackInfo(radio, this.item, trackInfo);
	}

	@Override
	public final void onError(String badHtml,int errorReason){
		// Keep track of last bad HTML
		if (errorReason==-3 ||
				errorReason==-1) {
			radio.lastBadHtml=badHtml;
		}
	}
}
