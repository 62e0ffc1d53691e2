/*
 * Runs when a track info request returns: removes dialog 3 first, and when the result is null
 * empties artist, album and year, so dialog 2 does not show values left from an earlier track. The
 * Shoutcast field is emptied in every case, and the pending item is cleared just before dialog 2
 * is shown.
 */
package com.zalrabex.music90s.radio;

/**
 * Copies the item and track info into the track info fields, then shows dialog 2.
 */
final class Radio77482$16 implements TrackInfoCallback
{
    final Radio77482 radio;
    final AudioItem item;

    // Constructor
	Radio77482$16(final Radio77482 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio77482.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77482.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77482.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
