/*
 * Shows dialog 2 for one item with only its title and description, after removing dialog 3,
 * clearing the lookup task and pending item, and emptying artist, album, year and shoutcast.
 */
package com.zalrabex.music90s.radio;

final class Radio77477$17
	implements Runnable
{
	final Radio77477 radio;
	final AudioItem item;

	
	Radio77477$17(Radio77477 radio, AudioItem item)
	{
		this.radio		 = radio;
		this.item		 = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio77477.clearTrackInfoTask(radio);
		Radio77477.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77477.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
