/*
 * Shows dialog 2 for one AudioItem without fetched data, after closing dialog 3 and clearing the
 * task and the pending item.
 */
package com.zalrabex.music90s.radio;

final class Radio77468$17 implements Runnable 
{
	final Radio77468 radio;
	final AudioItem audioItem;

	Radio77468$17(Radio77468 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio77468.clearTrackInfoTask(radio);
		Radio77468.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are blanked, as in the null case of Radio77468$16.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio77468.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
