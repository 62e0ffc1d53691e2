package com.zalrabex.music90s.radio;

final class Radio77442ShowInfoTask implements Runnable
{
	final Radio77442	outer;
	final AudioItem		item;

	Radio77442ShowInfoTask(Radio77442 radio77422, final AudioItem item)
	{
		outer = radio77422;
		this.item = item;
	}

	/**
	 * Fills the same dialog as the track-info callback, but only with the item's title and
	 * description; other fields are blank.
	 */
	@Override
	public final void run()
	{
		// close the waiting dialog
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.dismissProgress();

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// show the track info dialog
		outer.showDialog(2);
	}
}
