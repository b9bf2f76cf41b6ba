package com.mivorio.dev641680.app1045015;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: a live stream, a file in the APK assets (uri relative to the
 * playlist's folder) or a remote file. Parcelable, so it can travel in intents and bundles.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from the strings of the R.array.*_track_types arrays:
     * "stream", "asset" or "remote".
     */
    public enum Type {
        STREAM, ASSET, REMOTE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Throws IllegalArgumentException for an unknown type string. */
        static Type fromString(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }

        String toTypeString() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no current item" sentinel; compared by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** An asset name means nothing outside the app, so only stream and remote uris are shared. */
    public boolean hasShareableUri() {
        return type != Type.ASSET  &&  uri != null  &&  uri.length() > 0;
    }

    /** Same kind and same uri; title and tags may differ. */
    public boolean isSameTrack(AudioItem other) {
        return other != null  &&  type == other.type  &&  (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b  ||  (a != null  &&  a.isSameTrack(b));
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
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
