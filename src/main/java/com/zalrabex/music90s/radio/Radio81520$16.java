package com.zalrabex.music90s.radio;

final class Radio81520$16
	implements TrackInfoCallback
{

	Radio81520$16(Radio81520 radio81520, AudioItem audioitem)
		{
		owner = radio81520;
		item = audioitem;
		}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
		{
		// Dialog 3 is closed before dialog 2 shows the track details.
		owner.removeDialog(3);
		Radio81520.clearTrackInfoTask(owner);
			owner.trackInfoTitle = item.title;
			// A null result clears artist, album and year, so values from an earlier track are not
			// shown.
			if (trackinfo != null)
			{
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoAlbum = trackinfo.album;
				owner.trackInfoYear = trackinfo.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Radio81520.resetTrackInfoScroll(owner);
			owner.showingTrackInfo = true;
			Radio81520.clearPendingTrackInfoItem(owner);
			owner.showDialog(2);
		}

	final Radio81520 owner;
	final AudioItem item;
}
