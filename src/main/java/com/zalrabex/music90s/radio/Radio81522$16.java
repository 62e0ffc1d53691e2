package com.zalrabex.music90s.radio;

final class Radio81522$16 implements TrackInfoCallback
{
    final Radio81522  radio;
    final AudioItem   track;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        radio.removeDialog (3);
        Radio81522.access$5200 (radio);
        radio.infoTitle = track.title;
        // A null result still shows the dialog, with artist, album and genre left empty.
        if (trackinfo != null)
        {
            radio.infoArtist = trackinfo.artist;
            radio.infoAlbum = trackinfo.album;
            radio.infoGenre = trackinfo.genre;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
        }
        radio.infoComment = "";
        radio.infoUrl = track.url;
        Radio81522.access$5000 (radio);
        // The available flag is set before dialog 2 opens, so the dialog sees the new values.
        radio.infoAvailable = true;
        Radio81522.access$5400 (radio);
        radio.showDialog(2);
    }

    Radio81522$16(Radio81522 radio81522, AudioItem audioitem)
    {
        radio = radio81522;
        track = audioitem;
    }
}
