/*
 * Track-info callback that removes dialog 3 and clears the task. It fills the outer trackInfo
 * fields from the captured track and the result, leaving artist, album and year blank when the
 * result is null, and then shows dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77474$16 implements TrackInfoCallback
{
	final Radio77474 outer;
	final AudioItem track;


	Radio77474$16(final Radio77474 outer, final AudioItem track)
	{
		this.outer = outer;
		this.track = track;
	}


	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		this.outer.removeDialog(3);
		Radio77474.clearTrackInfoTask(this.outer);

		this.outer.trackInfoTitle = this.track.title;
		if (result != null)
		{
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;

		Radio77474.resetTrackInfoScroll(this.outer);
		this.outer.showingTrackInfo = true;
		Radio77474.clearPendingTrackInfoItem(this.outer);
		this.outer.showDialog(2);
	}
}
