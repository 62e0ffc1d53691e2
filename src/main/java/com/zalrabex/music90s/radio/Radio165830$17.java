/*
 * Shows dialog 2 for one AudioItem with only the item's title and description, and clears artist,
 * album, year and shoutcast. The end state is the same as Radio165830$16 receiving a null result.
 */
package com.zalrabex.music90s.radio;

final class Radio165830$17 implements Runnable {
	final Radio165830 outer;
	final AudioItem item;
	Radio165830$17(Radio165830 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio165830.clearTrackInfoTask(outer);
		Radio165830.clearPendingTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio165830.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
