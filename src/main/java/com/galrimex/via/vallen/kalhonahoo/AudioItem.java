/*
 * Value object for one playlist track: a uri, display texts and a TrackType. matches and
 * isSameTrack decide identity by uri and type alone, and the shared EMPTY item, with its null uri,
 * matches nothing. The parcel form writes every field as a string, with the type as its enum name.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable (and not Serializable), so it travels in bundles and intent
 * extras: the track-info dialog state, SetRingtoneService's AUDIO_ITEM and AudioService's
 * CURRENT_ITEM.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track. The *_track_types arrays hold these names, read with valueOf.
	 */
	public enum TrackType {
		/**
		 * valueOf throws IllegalArgumentException for any other name, whether it comes from the
		 * arrays or from a parcel.
		 */
		ASSET, REMOTE_FILE, LIVE_STREAM, FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.REMOTE_FILE);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in writeToParcel's order: uri, title, description, then artist, album, year
			// and type; type is filled in after construction.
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

	/** An http(s) URL, or for an asset a file name relative to Playlist.folder. Also the cache key. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** Never null. */
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// Artist, album and year start as empty strings rather than null.
		this.artist = "";
		this.album = "";
		this.year = "";
		this.type = type;
	}

	/**
	 * The one shared item with no uri. It matches no real item, so it stands in for the current
	 * item when the service plays another playlist.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe: false when either item is null. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Identity is checked first, so isSameTrack(empty(), empty()) is true even though matches
		// is false for the empty item.
		return a != null && b != null && (a == b || a.matches(b));
	}

	/** Same non-empty uri and same type; titles are not compared, so an edited copy still matches. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && !"".equals(uri) && uri.equals(other.uri) && type == other.type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Only a remote file may be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE_FILE;
	}

	/** A remote file or stream with an http(s) address; sharing appends the address. */
	public boolean isWebLink() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
}
