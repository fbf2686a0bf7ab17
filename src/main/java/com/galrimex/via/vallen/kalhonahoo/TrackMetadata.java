/*
 * Holds a live stream's status counts and current song title in final fields. EMPTY has all counts
 * 0 and an empty title, and a real stream could report the same values. Callers therefore test for
 * "no status" with == against empty(), and the class defines no equals.
 */
package com.galrimex.via.vallen.kalhonahoo;

/**
 * The status of a live stream as its SHOUTcast 7.html page reports it. The one instance empty()
 * returns stands for "no stream status"; callers compare against it by identity.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is online. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps, as the server reports it. */
	public final int bitrate;
	private final String songTitle;

	/** The parameters are in the order of the fields of a 7.html status line. */
	public TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The stream's current song title; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
