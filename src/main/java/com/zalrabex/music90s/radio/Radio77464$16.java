/*
 * Swaps dialog 3 for dialog 2. It clears the task and the pending item, fills the track-info
 * fields from the item and the lookup result, and sets showingTrackInfo before showing dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77464$16
implements TrackInfoCallback
{
	Radio77464$16 (Radio77464 activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
		Radio77464.clearTrackInfoTask(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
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
		Radio77464.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		Radio77464.clearPendingTrackInfoItem(this.radio);
		this.radio.showDialog(2);
	}

	final Radio77464 radio;
	final AudioItem item;
}
