package com.ixveNix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. An asset track's uri is its file name relative to the playlist's
 * folder; a URL or live stream track's uri is its URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are those held by the track types array.
     */
    public enum TrackType {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        String typeName = in.readString();
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /**
     * An item with no fields set, standing in where there is no track.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * The uri trimmed, or "" for null.
     */
    public static String normalizeUri(String uri) {
        return uri != null ? uri.trim() : "";
    }

    /**
     * Null-safe equals: two nulls are the same.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isUrl() {
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && Objects.equals(uri, other.uri)
                && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, uri, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Makes an item from a track's entries in the track arrays.
     */
    public static class Builder {
        public String file;
        public String title;
        public String description;
        public TrackType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
