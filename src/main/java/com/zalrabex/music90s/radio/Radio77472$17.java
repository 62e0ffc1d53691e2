package com.zalrabex.music90s.radio;

final class Radio77472$17 implements Runnable {
	final Radio77472 activity;
	final AudioItem item;

    Radio77472$17(final Radio77472 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void run () {
		// Same end state as the callback with no track info. Here the pending item is cleared
		// before the fields are set.
		activity.removeDialog(3);
		Radio77472.clearTrackInfoTask(activity);
		Radio77472.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio77472.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
