/*
 * Runnable that removes dialog 3 and clears the task and the pending item. It then shows dialog 2
 * for the captured track with only its title and description, leaving artist, album, year and
 * shoutcast blank.
 */
package com.zalrabex.music90s.radio;

final class Radio77474$17 implements Runnable
{
	final Radio77474 outer;
	final AudioItem track;


	Radio77474$17(final Radio77474 outer, final AudioItem track)
	{
		this.outer = outer;
		this.track = track;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Radio77474.clearTrackInfoTask(this.outer);

		Radio77474.clearPendingTrackInfoItem(this.outer);

		this.outer.trackInfoTitle = this.track.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;

		Radio77474.resetTrackInfoScroll(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
