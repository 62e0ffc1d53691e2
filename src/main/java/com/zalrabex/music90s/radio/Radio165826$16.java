package com.zalrabex.music90s.radio;

/**
 * Fills the owner's track fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Radio165826$16 implements TrackInfoCallback {

    final Radio165826 owner;
    final AudioItem item;

    Radio165826$16(Radio165826 owner, AudioItem item) {
        this.owner = owner;
        this.item =item;
    }

    @Override
    final public void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopLoadingTrackUrl();
        owner.trackTitle = item.title;
        if(info != null) {
        	owner.trackArtist = info.artist;
        	owner.trackAlbum = info.album;
        	owner.trackYear = info.year;
        } else {
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        	owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackPurchaseLinks();
        owner.showingTrackInfo = true;
        owner.prepareLikeButtons();
        owner.showDialog(2);
    }
}
