package com.zalrabex.music90s.radio;

final class Radio77459$16 implements TrackInfoCallback {

	final Radio77459 outer;

	final AudioItem item;

    Radio77459$16(Radio77459 radio, AudioItem item) {
    	this.outer = radio;
    	this.item = item;
    }

	//--------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);

		outer.finishTrackInfoFragment();

		// Title and description always come from the item, never from the lookup.
		outer.trackInfoTitle     = this.item.title;
		// Without info the fields are cleared, so nothing from a previous track is shown.
		if (ti != null) {
			outer.trackInfoArtist    = ti.artist;
			outer.trackInfoAlbum     = ti.album;
			outer.trackInfoYear      = ti.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		
		// The text is rebuilt only after every field has been set.
		outer.setTrackInfoText();

		outer.trackInfoShowing = true;
		outer.updateTrackInfoDialog();

        outer.showDialog(2);
	}
}
