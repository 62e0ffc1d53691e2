package com.zalrabex.music90s.radio;

final class Radio77452$16 implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Radio77452.clearTrackInfoTask(this$0);
        this$0.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, with or without a result.
        this$0.trackInfoShoutcast = "";
        // The description comes from the captured audioItem.
        this$0.trackInfoDescription = audioItem.description;
        Radio77452.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Radio77452.clearPendingTrackInfoItem(this$0);
        this$0.showDialog(2);
    }

    final Radio77452 this$0;
    final AudioItem audioItem;

    Radio77452$16(Radio77452 activity, AudioItem audioitem)
    {
        this$0 = activity;
        audioItem = audioitem;
    }
}
