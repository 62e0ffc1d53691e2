package com.zalrabex.music90s.radio;

final class Radio77477$16
	implements TrackInfoCallback
{
	final Radio77477 radio;
	final AudioItem item;

	Radio77477$16(Radio77477 audioactivity, AudioItem audioitem)
	{
		radio		 = audioactivity;
		item		 = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and the timeout cancelled before dialog 2 is shown.
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping the values from the
		// previous track.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.postTrackInfoUpdate();
		radio.showDialog(2);
	}
}
