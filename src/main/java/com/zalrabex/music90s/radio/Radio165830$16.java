/*
 * Fills the outer object's track-info fields from a lookup result for one AudioItem, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the result, or are empty strings when it is null.
 */
package com.zalrabex.music90s.radio;

final class Radio165830$16 implements TrackInfoCallback {
	final Radio165830 outer;
	final AudioItem item;
	Radio165830$16(Radio165830 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio165830.clearTrackInfoTask(outer);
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio165830.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Radio165830.clearPendingTrackInfoItem(outer);
		outer.showDialog(2);
	}
}
