package com.zalrabex.music90s.radio;

/**
 * Matches the null track info path of Radio77482$16, except the pending item is cleared before the
 * fields change.
 */
final class Radio77482$17 implements Runnable
{
    final Radio77482 radio;
    final AudioItem item;

    // Constructor
	Radio77482$17(final Radio77482 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio77482.clearTrackInfoTask(radio);
		Radio77482.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77482.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
