/*
 * Holds the fields of a playlist entry and classifies its uri: isAsset for scheme-less paths
 * opened from the playlist's asset folder, and isRemote for http and https. Type.parse maps
 * playlist type strings to the enum. The Parcelable methods pass items between components, writing
 * fields in a fixed order that createFromParcel must read back identically.
 */
package com.zalrabex.music90s.radio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One entry of a {@link Playlist}: a live stream, or an audio file that is either an asset (no URI
 * scheme, found under the playlist's folder) or a remote http(s) file.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        LIVE_STREAM, FILE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a track_types string ("stream", "file", "playlist") or a constant name, case-insensitively. */
        static Type parse(String s) {
            // Examples: " Stream " trims to "Stream" and gives LIVE_STREAM; "playlist" or
            // "live_stream" match constant names; null, "" or "mp3" fall through to FILE.
            s = s == null ? "" : s.trim();
            if ("stream".equalsIgnoreCase(s)) {
                return LIVE_STREAM;
            }
            for (Type t : values()) {
                if (t.name().equalsIgnoreCase(s)) {
                    return t;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** True when the uri has no scheme, so it names a file in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.matches("[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean isRemote() {
        String u = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /** Same uri and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** The shared "no item" sentinel. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null on only one side does not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written as its constant name, so renaming a constant breaks reading parcels
        // written with the old name.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads yield uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
