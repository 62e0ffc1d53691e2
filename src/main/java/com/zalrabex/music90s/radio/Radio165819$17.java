package com.zalrabex.music90s.radio;

final class Radio165819$17 implements Runnable {
	final Radio165819 radio;
	final AudioItem item;
	
	Radio165819$17(Radio165819 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearLoadingTrackInfo();
		radio.clearShouldFetchTrackInfoFromShoutcastFlag();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.dismissTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
