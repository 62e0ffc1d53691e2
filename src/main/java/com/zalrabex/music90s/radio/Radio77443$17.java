/*
 * Shows dialog 2 for one item without looked-up details. After removing dialog 3 and clearing the
 * lookup state, it sets the item's title and description and leaves artist, album, year and
 * shoutcast empty.
 */
package com.zalrabex.music90s.radio;

final class Radio77443$17 implements Runnable
{
	final Radio77443 radio;
	final AudioItem item;
	Radio77443$17(Radio77443 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run()
	{
	      radio.removeDialog(3);
	      Radio77443.clearTrackInfoTask(radio);
	      Radio77443.clearPendingTrackInfoItem(radio);

	      radio.trackInfoTitle = item.title;

	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";

	      radio.trackInfoShoutcast = "";
	      radio.trackInfoDescription = item.description;

	      Radio77443.resetTrackInfoScroll(radio);
	      radio.showingTrackInfo = true;
	      radio.showDialog(2);		
	}
}
