/*
 * When a lookup for one item finishes, fills the track info fields of Radio77443 and shows dialog
 * 2 after removing dialog 3. Title and description always come from the item. Artist, album and
 * year come from the track info, or become empty strings when it is null.
 */
package com.zalrabex.music90s.radio;

final class Radio77443$16 implements TrackInfoCallback
{
	final Radio77443 radio;
	final AudioItem item;
	Radio77443$16(Radio77443 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio77443.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
          radio.trackInfoArtist = trackInfo.artist;
          radio.trackInfoAlbum = trackInfo.album;
          radio.trackInfoYear = trackInfo.year;
        }
        else
        {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio77443.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio77443.clearPendingTrackInfoItem(radio);

        radio.showDialog(2);
	}
}
