/*
 * Callback that fills radio's track-info fields for one item and shows dialog 2, after removing
 * dialog 3 and clearing the pending task and item; title and description come from the item, while
 * artist, album and year come from info.
 */
package com.zalrabex.music90s.radio;

final class Radio81527$16 implements TrackInfoCallback
{
	final Radio81527 radio;
	final AudioItem item;

	Radio81527$16(Radio81527 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
		Radio81527.clearTrackInfoTask(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio81527.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		Radio81527.clearPendingTrackInfoItem(this.radio);
		this.radio.showDialog(2);
	}
}
