/*
 * Runnable that opens dialog 2 for an item with no looked-up info: title and description come from
 * the item, and every other field is blank.
 */
package com.zalrabex.music90s.radio;

final class Radio77483$17 implements Runnable {

	final Radio77483 radio;
	final AudioItem item;

	Radio77483$17(Radio77483 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed and the task cleared first, as in the callback path.
		radio.removeDialog(3);
		Radio77483.clearTrackInfoTask(radio);
		// Unlike the TrackInfoCallback path, the pending item is cleared before the fields are set.
		Radio77483.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77483.resetTrackInfoScroll(radio);
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
