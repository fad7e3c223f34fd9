/*
 * Describes one playable track and carries it between Android components as a Parcelable. Items
 * are compared by value: matches compares every field, and areSame also accepts two nulls or the
 * same object. writeToParcel and CREATOR must keep the parcel's field order in step.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path under the playlist's folder, a remote file or
 * a live stream URL, as its type says.
 */
public class AudioItem implements Parcelable
{
    /**
     * The track types of the screens' track_types arrays. A playlist file (M3U) is not played
     * itself: the expander replaces it with the tracks that it lists.
     */
    public enum TrackType
    {
        ASSET, URL, LIVE_STREAM, M3U;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    /**
     * With null uri, title and description, this matches only items that have every text field
     * null and type ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Fields are read in the order written. Artist, album and year are not constructor
            // arguments, so they are set afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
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

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no current item" value, which matches no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same. A null and an item do not, in either order, because matches
        // rejects a null argument.
        return a == b || a != null && a.matches(b);
    }

    static boolean isUrl(String uri)
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which may be downloaded into the cache; live streams have no end to download.
     */
    public boolean isCacheable()
    {
        return type == TrackType.URL;
    }

    public boolean isUrl()
    {
        return isUrl(uri);
    }

    public boolean matches(AudioItem other)
    {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description) && equal(artist, other.artist)
                && equal(album, other.album) && equal(year, other.year);
    }

    private static boolean equal(String a, String b)
    {
        // Null-safe equality, in which two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type.name() throws NullPointerException when type is null, so an item needs a type
        // before it is parceled.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
