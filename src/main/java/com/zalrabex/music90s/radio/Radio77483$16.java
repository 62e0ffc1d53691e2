/*
 * Track info callback for one item. It closes dialog 3 and clears the task, then copies the item's
 * title and description and the returned artist, album and year into radio fields before opening
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77483$16 implements TrackInfoCallback {

	final Radio77483 radio;
	final AudioItem item;

	Radio77483$16(Radio77483 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio77483.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result blanks the three fields, so no values from an earlier item remain.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called only after every field is set; the dialog opens scrolled to the top.
		Radio77483.resetTrackInfoScroll(radio);
		radio.trackInfoShowing = true;
		Radio77483.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
