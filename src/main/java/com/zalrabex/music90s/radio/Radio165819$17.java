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
		Radio165819.access$5200(radio);
		Radio165819.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio165819.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
