/*
 * Track info callback for one Radio77468 and AudioItem: it closes dialog 3, fills the radio's
 * trackInfo fields, then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77468$16 implements TrackInfoCallback
{

	final Radio77468 radio;
	final AudioItem audioItem;

	Radio77468$16(Radio77468 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio77468.clearTrackInfoTask(radio);
		radio.trackInfoTitle = audioItem.title;
		// A null trackInfo leaves artist, album and year as empty strings. Title and description
		// always come from the audio item.
		if(trackInfo != null)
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
		radio.trackInfoDescription = audioItem.description;
		Radio77468.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77468.clearPendingTrackInfoItem(radio);
		radio.showDialog(2);
	}
}
