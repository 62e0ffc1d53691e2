package com.zalrabex.music90s.radio;

/**
 * Shows the info dialog using only the track's own title and description, with the looked-up
 * fields blanked.
 */
final class Radio81521ShowInfoRunnable implements Runnable
{
	Radio81521	radio;
	AudioItem	track;

	Radio81521ShowInfoRunnable(Radio81521 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		// Stop scrolling ticker.
		radio.tickerStopped();

		radio.updateControls();

		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		// Start scrolling ticker.
		radio.tickerStarted();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
