/*
 * Holds a track's title, description, url and player type, with artist, album and year starting
 * empty. Equality compares title, url, description and player type, and the hash uses only the
 * url, so equal items hash alike. Parcels write and read the seven fields in one fixed order.
 */
package com.galdero.musicsad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A url without a scheme names a file in the app's assets.
 */
public class AudioItem implements Parcelable {
    /**
     * Every empty() call returns this one object, so its public fields are shared by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.STREAM);

    public String title;
    public String description;
    public String url;
    public String artist = "";
    public String album = "";
    public String year = "";
    public PlayerType playerType;

    public AudioItem(String title, String description, String url, PlayerType playerType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.playerType = playerType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return hasUrl() && !url.contains("://");
    }

    /**
     * Only files fetched over HTTP can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Trims the url and drops a trailing slash, so two spellings of one address compare equal.
     */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return eq(title, other.title) && eq(url, other.url) && eq(description, other.description)
                && playerType == other.playerType;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The player type travels by enum name and is read back with valueOf in the same position.
        out.writeString(playerType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // playerType starts null and is set last, after artist, album and year, matching the
            // write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.playerType = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
