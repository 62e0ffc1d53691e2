package com.zalrabex.music90s.radio;

final class Radio77468$17 implements Runnable 
{
	final Radio77468 this$0;
	final AudioItem audioItem;

	Radio77468$17(Radio77468 radio77468, AudioItem audioitem)
	{
		this$0 = radio77468;
		audioItem = audioitem;
	}

	/**
	 * Same dialog as a null track info result: only the title and description come from the audio
	 * item.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio77468.clearTrackInfoTask(this$0);
		Radio77468.clearPendingTrackInfoItem(this$0);
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Radio77468.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
