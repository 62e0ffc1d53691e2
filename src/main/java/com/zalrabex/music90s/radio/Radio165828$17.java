/*
 * Shows track info for one AudioItem using only its title and description: it removes dialog 3,
 * clears the pending task and item, empties artist, album, year and Shoutcast, and shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165828$17 implements Runnable {
    final Radio165828 radio;

	final AudioItem item;

	Radio165828$17(Radio165828 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio165828.clearTrackInfoTask(radio);

		Radio165828.clearPendingTrackInfoItem(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio165828.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
