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

                radio.clearInfoDialog();

                radio.infoItemTitle = item.title;

                // A null result still opens the dialog, with empty title, artist and album, so
                // fields from a previously shown item are overwritten.
                if(trackInfo != null)
                {
                	radio.infoTitle = trackInfo.title;
                        radio.infoArtist = trackInfo.artist;
                        radio.infoAlbum = trackInfo.album;
                }
                else
                {
                        radio.infoTitle = "";
                        radio.infoArtist = "";
                        radio.infoAlbum = "";
                }

                // The extra field is always cleared, even when track info is present.
                radio.infoExtra = "";
                radio.infoItemDescription = item.description;

                // updateInfoDialog runs before the shown flag is set and before prepareInfoDialog.
                radio.updateInfoDialog();
                radio.infoDialogShown = true;
                radio.prepareInfoDialog();
                radio.showDialog(2);
        }
}
