/*
 * Fallback Runnable that opens dialog 2 for an audio item using only the item's own title and
 * description, after removing dialog 3 and clearing the track-info task.
 */
package com.zalrabex.music90s.radio;

final class Radio77457$17 implements Runnable {
	final Radio77457 radio;
	final AudioItem item;

	Radio77457$17(Radio77457 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio77457.clearTrackInfoTask(this.radio);
		// The pending item is cleared before the fields are filled and before showingTrackInfo is
		// set.
		Radio77457.clearPendingTrackInfoItem(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier item do not
		// appear in the dialog.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio77457.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
