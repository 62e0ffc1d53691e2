/*
 * Shows the outer Radio81518's track info dialog using only the AudioItem: it closes dialog 3,
 * clears the task and the pending item, blanks artist, album, year and shoutcast, then opens
 * dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio81518$17 implements Runnable {
    final AudioItem item;
	final Radio81518 outer;

	Radio81518$17(final Radio81518 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio81518.clearTrackInfoTask(this.outer);
		// Unlike the TrackInfoCallback path, the pending item is cleared before the fields are filled.
		Radio81518.clearPendingTrackInfoItem(this.outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Radio81518.resetTrackInfoScroll(outer);

		outer.showingTrackInfo = true;

		outer.showDialog(2);		
	}
}
