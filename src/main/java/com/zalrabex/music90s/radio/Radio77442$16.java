/*
 * Track-info callback for one item: it clears the lookup task, copies the result into the radio's
 * trackInfo fields and replaces dialog 3 with dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77442$16 implements TrackInfoCallback
{
	final Radio77442	outer;
	final AudioItem		item;

	Radio77442$16(Radio77442 radio, final AudioItem item)
	{
		outer = radio;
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
		Radio77442.clearTrackInfoTask(outer);

		outer.trackInfoTitle = item.title;

		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Shoutcast text is blanked on every call, whatever the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// reset the scroll position only after every field is assigned
		Radio77442.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The pending item is cleared after showingTrackInfo is set, while Radio77442$17 clears it
		// before assigning any field.
		Radio77442.clearPendingTrackInfoItem(outer);
		// show the track info dialog
		outer.showDialog(2);
	}
}
