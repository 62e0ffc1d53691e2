package com.zalrabex.music90s.radio;

final class Radio77468$16 implements TrackInfoCallback
{

	final Radio77468 this$0;
	final AudioItem audioItem;

	Radio77468$16(Radio77468 radio77468, AudioItem audioitem)
	{
		this$0 = radio77468;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Radio77468.clearTrackInfoTask(this$0);
		this$0.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year blanked instead of
		// left over from the previous track.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Radio77468.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		Radio77468.clearPendingTrackInfoItem(this$0);
		this$0.showDialog(2);
	}
}
