/*
 * Shows track info for one AudioItem without looked-up details: it closes dialog 3, clears the
 * task and pending item, fills title and description from the item with the other fields empty,
 * then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81520$17
	implements Runnable
{

	Radio81520$17(Radio81520 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio81520.clearTrackInfoTask(owner);
		Radio81520.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio81520.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio81520 owner;
	final AudioItem item;
}
