package com.zalrabex.music90s.radio;

final class Radio77464$17
implements Runnable
{
	Radio77464$17 (Radio77464 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$a = item;
	}

	@Override
	public final void run()
	{
		// Same steps as the metadata callback, but with no lookup result, so every metadata field
		// is blanked.
		this.this$0.removeDialog(3);
		Radio77464.clearTrackInfoTask(this.this$0);
		Radio77464.clearPendingTrackInfoItem(this.this$0);
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Radio77464.resetTrackInfoScroll(this.this$0);
		// Set before showDialog so dialog 2 sees the flag.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Radio77464 this$0;
	final AudioItem val$a;
}
