package com.zalrabex.music90s.radio;

final class Radio77442TrackInfoCallback implements TrackInfoCallback
{
	final Radio77442	outer;
	final AudioItem		item;

	Radio77442TrackInfoCallback(Radio77442 r77442, final AudioItem item)
	{
		outer = r77442;
		this.item = item;
	}

	/**
	 * A null trackInfo blanks artist, album and year instead of leaving old values. Title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// close the waiting dialog
		outer.removeDialog(3);
		outer.clearTrackInfo();

		outer.trackTitle = item.title;

		if(trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// refresh the views only after every field is assigned
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissProgress();
		// show the track info dialog
		outer.showDialog(2);
	}
}
