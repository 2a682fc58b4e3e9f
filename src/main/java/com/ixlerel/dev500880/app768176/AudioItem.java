/*
 * Holds one playlist track as a fixed address, title, description and source kind, plus tag fields
 * filled in later, and carries it between components as a Parcelable. The source decides how
 * AudioService opens the track: ASSET from the playlist's folder, FILE and STREAM by URL. matches
 * and areSame compare tracks by source and URI only.
 */
package com.ixlerel.dev500880.app768176;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Source {
        ASSET, FILE, STREAM;

        /** A live stream has no end and no file to keep. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** The source named by a playlist's track type, or null for an unknown type. */
        static Source fromTrackType(String trackType) {
            // The literal is compared first, so a null type gives null rather than throwing.
            if ("asset".equals(trackType)) {
                return ASSET;
            } else if ("file".equals(trackType)) {
                return FILE;
            } else if ("stream".equals(trackType)) {
                return STREAM;
            }
            return null;
        }
    }

    /**
     * Its source is null, so the empty item is never playable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    final String uri;
    final String title;
    final String description;
    final Source source;
    /**
     * The tag fields are not final: they start empty and are set after construction.
     */
    String artist = "";
    String album = "";
    String year = "";

    AudioItem(String uri, String title, String description, Source source) {
        // Nulls become empty strings, so uri, title and description are never null and hasUri can
        // call length directly.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source;
    }

    /** The one item that stands for no item. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean hasUri() {
        return uri.length() > 0;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Remote files and live streams are played from their URL. */
    boolean isStreamable() {
        return source == Source.FILE || source == Source.STREAM;
    }

    boolean isPlayable() {
        return source != null && hasUri();
    }

    /** The same track: same source kind and address. */
    boolean matches(AudioItem other) {
        // Title and tags are ignored, so two items with the same source and URI match even when
        // their titles differ.
        return other != null && source == other.source && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item never do.
        return a == b || (a != null && a.matches(b));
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
        // The source travels as its constant name, or null when there is none; CREATOR reads the
        // fields in this exact order, so the two must change together.
        out.writeString(source != null ? source.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Source constant.
            AudioItem item = new AudioItem(uri, title, description, source != null ? Source.valueOf(source) : null);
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
}
