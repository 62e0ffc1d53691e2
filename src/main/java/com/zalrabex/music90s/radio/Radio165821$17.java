/*
 * Runnable that closes dialog 3, clears the task and the pending item, and shows dialog 2 with
 * only the item's title and description, leaving artist, album, year and shoutcast empty.
 */
package com.zalrabex.music90s.radio;

final class Radio165821$17 implements Runnable {
	final Radio165821 radio;
	final AudioItem item;

	Radio165821$17(Radio165821 radio, AudioItem item){
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio165821.clearTrackInfoTask(radio);
		Radio165821.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio165821.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
