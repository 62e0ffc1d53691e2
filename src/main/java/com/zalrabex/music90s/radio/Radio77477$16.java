/*
 * Fills the radio's track info fields for one item from a lookup result, taking title and
 * description from the item and the rest from the result, then shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77477$16
	implements TrackInfoCallback
{
	final Radio77477 radio;
	final AudioItem item;

	Radio77477$16(Radio77477 radio, AudioItem item)
	{
		this.radio		 = radio;
		this.item		 = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the lookup task cleared before dialog 2 is shown.
		radio.removeDialog(3);
		Radio77477.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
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
