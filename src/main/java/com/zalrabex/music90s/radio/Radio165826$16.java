/*
 * Fills the owner's track-info fields for one item from a TrackInfo result, then replaces dialog 3
 * with dialog 2.
 */
package com.zalrabex.music90s.radio;

final class Radio165826$16 implements TrackInfoCallback {

    final Radio165826 owner;
    final AudioItem item;

    Radio165826$16(Radio165826 owner, AudioItem item) {
        this.owner = owner;
        this.item =item;
    }

    @Override
    final public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Radio165826.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // instead of null.
        if(info != null) {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }

        // Shoutcast text is always cleared, and the description comes from the item, never from
        // the TrackInfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio165826.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Radio165826.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
