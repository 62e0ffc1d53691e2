/*
 * Receives track info for one AudioItem, closes dialog 3, clears the owner's task and pending
 * item, fills its track-info fields from the item and the result, and opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81520$16
	implements TrackInfoCallback
{

	Radio81520$16(Radio81520 owner, AudioItem item)
		{
		this.owner = owner;
		this.item = item;
		}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
		{
		owner.removeDialog(3);
		Radio81520.clearTrackInfoTask(owner);
			owner.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year empty, so only the
			// item's title and description are shown.
			if (trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Radio81520.resetTrackInfoScroll(owner);
			owner.showingTrackInfo = true;
			Radio81520.clearPendingTrackInfoItem(owner);
			owner.showDialog(2);
		}

	final Radio81520 owner;
	final AudioItem item;
}
