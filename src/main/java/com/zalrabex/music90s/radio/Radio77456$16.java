/*
 * Shows the track info received for one item. It closes dialog 3, clears the pending task, fills
 * the radio's track-info fields (artist, album and year are empty when trackInfo is null, and
 * shoutcast is always empty), resets the scroll, clears the pending item and then opens dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio77456$16 implements TrackInfoCallback {
  final Radio77456 radio;
  final AudioItem item;

Radio77456$16(final Radio77456 radio, final AudioItem item) {
	super();
	this.radio = radio;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			Radio77456.clearTrackInfoTask(radio);
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
			radio.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
			radio.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio77456.resetTrackInfoScroll(radio);
			radio.showingTrackInfo = true;
			Radio77456.clearPendingTrackInfoItem(radio);
			radio.showDialog(2);
}

}
