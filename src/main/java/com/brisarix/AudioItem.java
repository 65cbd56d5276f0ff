package com.brisarix;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: an asset, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the strings of RadioNNNNNN_track_types
     * ("asset", "file", "stream", "playlist").
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * @return true for a live radio stream (or the remote playlist naming one).
         */
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return the shared empty item, which matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe test whether two items are the same track (same uri, title and type).
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /**
     * @return true if the given item is the same track as this one (never for a real item and {@link #empty()}).
     */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    /**
     * @return true for a file packaged under assets/&lt;playlist folder&gt;/&lt;uri&gt;.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return true for a remote item that the audio cache may download
     *         (callers exclude live streams themselves).
     */
    public boolean isDownloadable() {
        return type != null && !isAsset();
    }

    /**
     * @return true if the uri is worth appending to shared text (a remote uri).
     */
    public boolean shouldShareUri() {
        return !TextUtils.isEmpty(uri) && type != null && !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            if (type != null)
                item.type = TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
