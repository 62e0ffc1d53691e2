/*
 * Callback that copies a track-info lookup for one audio item into the outer activity's trackInfo
 * fields, closing dialog 3 before and showing dialog 2 after.
 */
package com.zalrabex.music90s.radio;

final class Radio77459$16 implements TrackInfoCallback {

	final Radio77459 outer;

	final AudioItem item;

    Radio77459$16(Radio77459 radio, AudioItem item) {
    	this.outer = radio;
    	this.item = item;
    }

	//--------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);

		Radio77459.clearTrackInfoTask(outer);

		outer.trackInfoTitle     = this.item.title;
		// A null result still opens dialog 2, with empty artist, album and year; title and
		// description always come from the item.
		if (ti != null) {
			outer.trackInfoArtist    = ti.artist;
			outer.trackInfoAlbum     = ti.album;
			outer.trackInfoYear      = ti.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is cleared whatever the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		
		// The scroll position is reset only after every field has been set.
		Radio77459.resetTrackInfoScroll(outer);

		outer.showingTrackInfo = true;
		Radio77459.clearPendingTrackInfoItem(outer);

        outer.showDialog(2);
	}
}
