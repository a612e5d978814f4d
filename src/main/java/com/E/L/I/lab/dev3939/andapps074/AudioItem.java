/*
 * Value type for a track. matches and areSame compare tracks by uri alone, so differences in title
 * or type do not count. isStream looks only at the uri's scheme, while isDownloadable also needs a
 * type other than STREAM. writeToParcel and CREATOR must keep the same order of seven strings,
 * with the type written by name.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset file, a remote audio file or a live stream.
 * Parcelable only, so that it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played. The resource arrays name it in lower case ("asset", "remote",
     * "stream").
     */
    public enum TrackType {
        /** a file in the app's assets, under the playlist's folder */
        ASSET,
        /** an audio file on a web server; it can be downloaded */
        REMOTE,
        /** a live stream; it can only be played while connected */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** @return the type a resource array names; ASSET for an unknown or missing name */
        static TrackType fromString(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Example: " remote " is trimmed and upper-cased to REMOTE, while "podcast"
                    // matches nothing and falls back to ASSET. Locale.US keeps the upper-casing
                    // independent of the device's language.
                    if (type.name().equals(name.trim().toUpperCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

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

    /** @return an item with an empty uri, which matches no track */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** @return true if both are null or both are the same track */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null item against a non-null one is false either way round, since matches rejects a
        // null other.
        return a == b || (a != null && a.matches(b));
    }

    /** @return true if the other item plays the same uri */
    public boolean matches(AudioItem other) {
        // A null or empty uri never matches, not even another empty uri, so two empty() items are
        // the same only if they are one object.
        return other != null && uri != null && !"".equals(uri) && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** @return true if the track is played from a web address */
    public boolean isStream() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** @return true if the track is a remote file that can be saved, not a live stream */
    public boolean isDownloadable() {
        return isStream() && !type.isLiveStream();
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
            // The type is passed as null here and set after the three metadata strings, because
            // its name is the last value written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
