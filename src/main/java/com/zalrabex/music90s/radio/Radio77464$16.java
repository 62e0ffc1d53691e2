package com.zalrabex.music90s.radio;

final class Radio77464$16
implements TrackInfoCallback
{
	Radio77464$16 (Radio77464 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Radio77464.clearTrackInfoTask(this.this$0);
		this.this$0.trackInfoTitle = this.val$a.title;
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Radio77464.resetTrackInfoScroll(this.this$0);
		// Set before showDialog so the flag is already true while dialog 2 is being built.
		this.this$0.showingTrackInfo = true;
		Radio77464.clearPendingTrackInfoItem(this.this$0);
		this.this$0.showDialog(2);
	}

	final Radio77464 this$0;
	final AudioItem val$a;
}
