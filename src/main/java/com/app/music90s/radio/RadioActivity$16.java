/*
 * Handles a finished track-info lookup by closing dialog 3 and clearing the task. It copies the
 * item's title and description, plus the result's artist, album and year, into the owner activity,
 * then shows dialog 2.
 */
package com.app.music90s.radio;

final class RadioActivity$16 implements TrackInfoCallback {

	final AudioItem item;

	final RadioActivity owner;

	RadioActivity$16(RadioActivity activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        RadioActivity.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            // A null result blanks these three fields, so values from an earlier lookup are not
            // kept.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        RadioActivity.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        RadioActivity.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
