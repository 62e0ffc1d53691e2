/*
 * Fills the radio's track info fields for one item when a track info lookup returns, then removes
 * dialog 3 and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio112560$16
	implements TrackInfoCallback
{
	final Radio112560 radio;
	final AudioItem item;
	Radio112560$16 (Radio112560 rad, AudioItem it)
	{
		this.radio = rad;
		this.item = it;
	}
	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		radio.removeDialog (3);
		Radio112560.clearTrackInfoTask (radio);
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so dialog 2 still opens with only the
		// item's title and description.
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
		Radio112560.resetTrackInfoScroll (radio);
		radio.showingTrackInfo = true;
		Radio112560.clearPendingTrackInfoItem (radio);
		radio.showDialog (2);
	}
}
