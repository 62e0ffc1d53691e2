package com.zalrabex.music90s.radio;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Radio81532 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio81532 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo iti) {
		
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();

		owner.trackInfoTitle = item.title;

		if (iti != null) {
			owner.trackInfoArtist = iti.artist;
			owner.trackInfoAlbum = iti.album;
			owner.trackInfoYear = iti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Prepared after the fields are filled, unlike in ShowTrackInfoRunnable.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);	
	}	
}
