/*
 * Closes dialog 3, fills the outer Radio81518's track info fields and opens dialog 2 when track
 * info arrives. A null trackInfo blanks artist, album and year, while the title and description
 * still come from the AudioItem.
 */
package com.zalrabex.music90s.radio;

final class Radio81518$16 implements TrackInfoCallback {
    final AudioItem item;
	final Radio81518 outer;

	Radio81518$16(final Radio81518 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio81518.clearTrackInfoTask(this.outer);

		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Blanked whether or not trackInfo is null.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio81518.resetTrackInfoScroll(outer);

		outer.showingTrackInfo = true;

		// Cleared after the scroll is reset and the flag is set.
		Radio81518.clearPendingTrackInfoItem(outer);

		outer.showDialog(2);
	}
}
