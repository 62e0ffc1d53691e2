/*
 * Runnable holding one radio and one item that opens dialog 2 for the item when no lookup result
 * is used.
 */
package com.zalrabex.music90s.radio;

final class Radio77442$17 implements Runnable
{
	final Radio77442	outer;
	final AudioItem		item;

	Radio77442$17(Radio77442 radio, final AudioItem item)
	{
		outer = radio;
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
		Radio77442.clearTrackInfoTask(outer);
		// The task and the pending item are both cleared before any field is written.
		Radio77442.clearPendingTrackInfoItem(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// This comes only after all six fields are assigned, the same order as in Radio77442$16.
		Radio77442.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// show the track info dialog
		outer.showDialog(2);
	}
}
