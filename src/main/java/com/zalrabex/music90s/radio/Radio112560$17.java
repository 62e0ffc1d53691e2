package com.zalrabex.music90s.radio;

final class Radio112560$17
	implements Runnable
{
	final Radio112560 this$0;
	final AudioItem item;
	
	Radio112560$17 (Radio112560 radio112560, AudioItem ai)
	{
		this.this$0 = radio112560;
		this.item = ai;
	}
	
	@Override
	public final void run ()
	{
		// Shows the same dialog as Radio112560$16, with only the item's own title and description.
		this$0.removeDialog (3);
		
		Radio112560.clearTrackInfoTask (this$0);
		Radio112560.clearPendingTrackInfoItem (this$0);
		this$0.trackInfoTitle = item.title;
		// Cleared so that values from an earlier item are not shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio112560.resetTrackInfoScroll (this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog (2);
	}
	
}
