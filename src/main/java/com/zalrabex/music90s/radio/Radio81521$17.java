/*
 * Opens dialog 2 for one track without lookup data. Dialog 3 is removed, the task and pending item
 * are cleared, and the track's title and description are stored with the other fields emptied. The
 * scroll is then reset and showingTrackInfo is set.
 */
package com.zalrabex.music90s.radio;

/**
 * Shows the info dialog using only the track's own title and description, with the looked-up
 * fields blanked.
 */
final class Radio81521$17 implements Runnable
{
	Radio81521	radio;
	AudioItem	track;

	Radio81521$17(Radio81521 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		// Clear the track info task.
		Radio81521.clearTrackInfoTask(radio);

		// Cleared before the fields are written; Radio81521$16 clears it after.
		Radio81521.clearPendingTrackInfoItem(radio);

		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		// Scroll the dialog to the top.
		Radio81521.resetTrackInfoScroll(radio);

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
