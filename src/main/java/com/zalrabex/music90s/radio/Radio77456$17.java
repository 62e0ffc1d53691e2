package com.zalrabex.music90s.radio;

final class Radio77456$17 implements Runnable {
final Radio77456 radio;
final AudioItem item;

Radio77456$17(final Radio77456 radio, final AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
}

/**
 * Path without track info: same fields as the callback version, but artist, album and year are
 * always empty. Here clearPendingTrackInfoItem runs before the fields are set.
 */
@Override public final void run() {
	    radio.removeDialog(3);
	    Radio77456.clearTrackInfoTask(radio);
	    Radio77456.clearPendingTrackInfoItem(radio);
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    Radio77456.resetTrackInfoScroll(radio);
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
}

}
