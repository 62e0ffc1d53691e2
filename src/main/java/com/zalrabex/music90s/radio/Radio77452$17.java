package com.zalrabex.music90s.radio;

final class Radio77452$17
    implements Runnable
{
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio77452.clearTrackInfoTask(this$0);
        Radio77452.clearPendingTrackInfoItem(this$0);
        // Fills the same fields as the track info callback, with artist, album and year left
        // empty.
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Radio77452.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio77452 this$0;
    final AudioItem audioItem;

    Radio77452$17(Radio77452 activity, AudioItem audioitem)
    {
        this$0 = activity;
        audioItem = audioitem;
    }
}
