package com.zalrabex.music90s.radio;

final class Radio77458$16 implements TrackInfoCallback
{
        final Radio77458 radio;
        final AudioItem item;

        Radio77458$16(final Radio77458 radio, final AudioItem item)
        {
                this.radio = radio;
                this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo)
        {
                radio.removeDialog(3);

                Radio77458.clearTrackInfoTask(radio);

                radio.trackInfoTitle = item.title;

                // A null result still opens the dialog, with empty artist, album and year, so
                // fields from a previously shown item are overwritten.
                if(trackInfo != null)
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

                // The shoutcast field is always cleared, even when track info is present.
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;

                // resetTrackInfoScroll runs before the shown flag is set and before clearPendingTrackInfoItem.
                Radio77458.resetTrackInfoScroll(radio);
                radio.trackInfoShowing = true;
                Radio77458.clearPendingTrackInfoItem(radio);
                radio.showDialog(2);
        }
}
