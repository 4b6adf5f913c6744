package com.dorvezo.cnco;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the asset name, file or stream address, and the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named by the words of the screens' track_types arrays.
     */
    public enum MediaType {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream"),
        PLAYLIST("playlist");

        public final String word;

        MediaType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track_types word names; an unknown word is a file. */
        public static MediaType fromWord(String word) {
            for (MediaType type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim()))
                    return type;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public MediaType mediaType = MediaType.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, MediaType mediaType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /** A remote file that the download cache can keep. */
    public boolean isDownloadable() {
        return mediaType == MediaType.FILE && url != null
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** An address worth showing or sharing: anything but a packaged asset. */
    public boolean isUrlVisible() {
        return !isAsset() && url != null && url.length() > 0;
    }

    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(mediaType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.mediaType = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
