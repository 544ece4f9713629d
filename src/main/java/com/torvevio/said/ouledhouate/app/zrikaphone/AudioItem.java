package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable so it can travel in a saved state and in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, spelled in lower case in the track types array ("file", "live", "playlist").
     */
    public enum Type {
        FILE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        static Type of(String name) {
            return name == null ? FILE : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * A url with no scheme names an asset below the playlist's folder.
     */
    public boolean isAsset() {
        return url != null && url.length() > 0 && Uri.parse(url).getScheme() == null;
    }

    /**
     * An asset's path: its url inside the playlist folder, when there is one.
     */
    public String getAssetPath(String folder) {
        return (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
    }

    /**
     * Only files on a web server are downloaded into the cache; live streams never end.
     */
    public boolean isCacheable() {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        return !type.isLive() && (lower.startsWith("http://") || lower.startsWith("https://"));
    }

    public boolean isUrlDisplayed() {
        return type.isLive();
    }

    /**
     * The form in which two urls are compared: trimmed, without trailing slashes.
     */
    public static String normalizeUrl(String url) {
        String normal = url == null ? "" : url.trim();
        while (normal.endsWith("/")) {
            normal = normal.substring(0, normal.length() - 1);
        }
        return normal;
    }

    /**
     * True for two items that stand for the same track: equal, or with the same normalized url.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || (a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(url, title, description, null);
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
