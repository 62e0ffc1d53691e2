/*
 * Runs when a TrackInfo lookup for one track returns, possibly with null data. It removes dialog
 * 3, clears the task, and stores the track's title and description with the data's artist, album
 * and year. It then resets the scroll, sets showingTrackInfo, clears the pending item and shows
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

/**
 * Copies the looked-up track data into the activity's info fields, then shows dialog 2.
 */
final class Radio81521$16 implements TrackInfoCallback
{
	Radio81521	radio;
	AudioItem	track;

	Radio81521$16(Radio81521 radio, AudioItem track)
	{
		super();

		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo data)
	{
		// If dialog showing, dismiss.
		radio.removeDialog(3);

		// Clear the track info task.
		Radio81521.clearTrackInfoTask(radio);

		radio.trackInfoTitle = track.title;
		if (data != null)
		{
			radio.trackInfoArtist = data.artist;
			radio.trackInfoAlbum = data.album;
			radio.trackInfoYear = data.year;
		}
		else
		{
			// Without data these fields are blanked, so values from an earlier track do not
			// remain.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always emptied on this path, even when data is present.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		// Scroll the dialog to the top.
		Radio81521.resetTrackInfoScroll(radio);

		radio.showingTrackInfo = true;

		Radio81521.clearPendingTrackInfoItem(radio);

		// Show track info dialog.
		radio.showDialog(2);
	}
}
