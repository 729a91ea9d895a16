/*
 * A Parcelable value describing one playlist entry: where to find it, how to show it, and what
 * kind of source it is. The kind decides how the entry is played and whether it can be downloaded.
 * Identity is by type, uri and title, not by object, so matches and areSame decide whether a
 * playlist entry is the one a player already holds.
 */
package com.mivorio.app400450.sixty.radio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One station or track of a playlist. Its uri is a URL, or for an asset the file name inside the
 * playlist's folder under the app's assets. Artist, album and year stay null until something that
 * read the track's tags fills them in.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of station a page's track_types array names, written in lower case there
     * ("stream", "file", "asset", "playlist").
     */
    public enum TrackType {
        /** A live stream, played as it comes and never downloaded. */
        STREAM,
        /** A file on a server, which can be downloaded into the cache. */
        FILE,
        /** A file in the app's assets. */
        ASSET,
        /** An M3U playlist file on a server, expanded into its entries when the playlist is built. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track_types entry names; an unknown name throws IllegalArgumentException.
         */
        static TrackType fromName(String name) {
            // Surrounding spaces and case are ignored: " Stream " gives STREAM, while "radio"
            // throws.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them: the type first, then uri,
            // title and description as the constructor's arguments, which Java evaluates left to
            // right.
            String typeName = in.readString();
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    typeName == null ? null : TrackType.valueOf(typeName));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no item": it matches no station.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Like matches, but either item may be null; two nulls are the same.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two references to one object, or two nulls, are the same; a null and a non-null item
        // never are.
        return (first == second) || ((first != null) && first.matches(second));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only files on a server can be downloaded; streams, assets and unexpanded playlists cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * True when the uri is an address someone else can open, that is a http or https URL.
     */
    public boolean hasShareableUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same entry: same kind, uri and title. Two stations may share a uri under other titles.
     */
    public boolean matches(AudioItem other) {
        // An item with null uri, null title and no type, like empty(), matches only another such
        // item.
        return (other != null) && (type == other.type) && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum is written by name, so the reading side rebuilds it with valueOf and depends on
        // the constant names, not on their order.
        out.writeString(type == null ? null : type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
