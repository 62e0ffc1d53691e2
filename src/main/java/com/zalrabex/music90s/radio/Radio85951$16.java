/*
 * Applies a TrackInfo lookup result, possibly null, for one item to Radio85951 and opens dialog 2.
 * The item supplies the title and description, the result supplies artist, album and year, and
 * trackInfoShoutcast is emptied. The pending item is cleared only after every field is set.
 */
package com.zalrabex.music90s.radio;

/**
	 * A callback that reacts to obtaining additional track information.
	 */
	final class Radio85951$16 implements TrackInfoCallback {
		final Radio85951 radio;
		/**
		 * The requested item; the title shown never comes from the lookup result.
		 */
		final AudioItem item;

		Radio85951$16(final Radio85951 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			// The waiting dialog is dismissed and the lookup stopped before the result dialog is
			// shown.
			radio.removeDialog(3);
			Radio85951.clearTrackInfoTask(radio);
			
			
			// Add trackname, album and artist data to field so it will be displayed
			radio.trackInfoTitle = item.title;
			// Without info, artist, album and year are blanked so a previous track's values are
			// not shown.
			if (info != null) {
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			// Emptied on both branches; this path never fills it.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio85951.resetTrackInfoScroll(radio);
			radio.showingTrackInfo = true;
			Radio85951.clearPendingTrackInfoItem(radio);
			// Opened only after every field is set and resetTrackInfoScroll has run, so the dialog
			// shows the new values.
			radio.showDialog(2);
		}
	}
