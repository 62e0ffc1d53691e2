/*
 * Runnable that shows dialog 2 for one audio item using only its title and description, with
 * artist, album, year and shoutcast text cleared.
 */
package com.zalrabex.music90s.radio;

final class Radio77459$17 implements Runnable {

	final Radio77459 outer;

	final AudioItem item;
	
    Radio77459$17(Radio77459 radio, AudioItem item) {
    	this.outer = radio;
    	this.item = item;
    };

	//--------------------------------------------------
	@Override
    public final void run() {
		// Dialog 3, the task and the pending item are all cleared before any field is filled.
		outer.removeDialog(3);
		Radio77459.clearTrackInfoTask(outer);
		Radio77459.clearPendingTrackInfoItem(outer);

		outer.trackInfoTitle     = this.item.title;
		outer.trackInfoArtist    = "";
		outer.trackInfoAlbum     = "";
		outer.trackInfoYear      = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;

		Radio77459.resetTrackInfoScroll(outer);

		outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
