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
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and the lookup task cleared before dialog 2 is shown.
		radio.removeDialog(3);
		Radio77477.clearTrackInfoTask(radio);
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
		Radio77477.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77477.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
