/*
 * Holds a large set of public header fields and copies all of them from one header object to
 * another by reflection. fields() asks the runtime for the fields declared on PlaylistHeader and
 * drops the static and synthetic ones. copyHeaderTo walks that list, reading each field from this
 * object and writing it into the target. Nothing is cached, so every copy reflects afresh, and a
 * field added to the class is copied with no other change.
 */
package com.zalrabex.music90s.radio;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * The header fields shared by {@link Playlist} and {@link Playlist.PlaylistExpander}. Managers copy
 * them one by one from a playlist to an expander; build() and the loader copy all of them.
 */
public class PlaylistHeader {

    public String id, name, folder, title, description, category, author, genre, imageUrl, coverImage;
    /**
     * New headers start with these three enum values; copyHeaderTo overwrites them along with
     * every other field.
     */
    public Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * All these strings start null, and copyHeaderTo copies nulls too, so a field left unset in
     * the source is cleared in the target.
     */
    public String options, info, version, artwork, image, baseUrl, language, creator, settings, extras, flags, link,
            annotation, location, shuffle, repeat, mode, url, created, metadata, format, tracks, trackType, tag,
            artworkUrl, style, currentTrack, broadcaster, currentTrackIndex, trackPositionMs, sourceUrl, sourceTitle,
            sourceType, sourceExtra, currentIndex, currentPosition, mainList, altList, mainLabel, altLabel, station,
            urlSuffix, secondUrlSuffix, scTrackNumber, secondScTrackNumber, fileResolver, descriptionResolver,
            titleResolver, trackTypeResolver, genreId, genreName, streamUrl, fallbackArtUrl, fallbackTitle,
            fallbackArtist, fallbackDescription, date, radioChannelListObserver, aacPermitted, includeTrackList,
            mp3Permitted, imageName, imageUri, tags, collectionMetadata, playtimes, trackDetails, audiocastName,
            listenerSource, logoUrl, artist, country, sort, sourceExpandedTrackId, sourceExpandedTrackIndex,
            sourceExpandedTrackDirection, sourceExpandedTrackOffsetSeconds, sortOrder, mobilize, mobileResolution,
            tabletResolution, mediaQuality, extensions, keys, publicKeys, position, viewIndex, selection,
            defaultTrackDuration, defaultTrackTitle, audioFileSuffix, dateCreated, dateExpired, updated,
            trackPosition, websiteUrl, albumTitle, albumImage, albumArtist, albumDescription, basePath, referer, icon,
            attributes;

    /** The header fields, in declaration order. */
    static Field[] fields() {
        Field[] all = PlaylistHeader.class.getDeclaredFields();
        // The kept fields are packed into the front of the same array, n counts them, and copyOf
        // trims the tail; for example, five declared fields with one synthetic give n = 4.
        int n = 0;
        for (Field f : all) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                all[n++] = f;
            }
        }
        return Arrays.copyOf(all, n);
    }

    /** Copies every header field of this object into {@code to}. */
    void copyHeaderTo(PlaylistHeader to) {
        try {
            for (Field f : fields()) {
                // Only fields declared on PlaylistHeader are copied, never a subclass's own, and
                // each target field gets the same reference as the source.
                f.set(to, f.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
