/*
 * Runnable that shows dialog 2 with only the item's title and description, after removing dialog 3
 * and clearing the pending task and item.
 */
package com.zalrabex.music90s.radio;

final class Radio81527$17 implements Runnable
{
	final Radio81527 radio;
	final AudioItem item;

	Radio81527$17(Radio81527 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio81527.clearTrackInfoTask(this.radio);
		Radio81527.clearPendingTrackInfoItem(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// This path has no TrackInfo to copy, so artist, album, year and the shoutcast field are
		// blanked, overwriting whatever an earlier track left.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio81527.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
