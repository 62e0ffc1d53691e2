/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and clearing
 * the task and the pending item. It blanks artist, album, year and shoutcast, the same as the
 * null-info path in Radio77464$16.
 */
package com.zalrabex.music90s.radio;

final class Radio77464$17
implements Runnable
{
	Radio77464$17 (Radio77464 activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio77464.clearTrackInfoTask(this.radio);
		Radio77464.clearPendingTrackInfoItem(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio77464.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	final Radio77464 radio;
	final AudioItem item;
}
