/*
 * Keeps the tracks in a row list that no method changes, plus an order list of row indexes that
 * next and previous walk when shuffleMode is SHUFFLE. In SEQUENTIAL mode a position equals a row
 * index and the order list is not consulted. PlaylistExpander collects items from resource arrays
 * or RSS feeds on a worker thread, and its build() turns them into a Playlist, copying the
 * METADATA fields by reflection. PlaylistFile takes a JSON snapshot of a playlist when it is
 * constructed, writes it through a temporary file, and loads one back. Both expose a state that
 * another thread can set to cancel.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An ordered list of tracks with a current index and a play order. The activity, its manager and
 * AudioService share one instance by reference. Rows stay in resource order; shuffling changes
 * only the play order that next and previous follow while shuffleMode is SHUFFLE.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a user's next; AUTOMATIC is the end of a track. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** AUTOMATIC: built from the app's resource arrays. */
	public enum PlaylistSource { AUTOMATIC }

	/** The metadata fields below, by name; build, save and load carry them over. */
	private static final String[] METADATA = { "creator", "info", "annotation", "image", "description", "album",
			"artist", "coverArt", "copyright", "author", "category", "synonymId", "sourceUrl", "dbId",
			"dateModifiedUtcMillis", "language", "version", "createdDate", "modifiedDate", "createdTime",
			"modifiedTime", "ownerId", "sortOrder", "flags", "defaultTitle", "defaultDescription",
			"defaultTrackType", "defaultMaxAge", "cover" };

	public String id;
	public String title;
	/** The asset folder; build() sets it to the playlist id. */
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	// Descriptive fields that the managers copy from the old playlist to their new expander (the
	// manager's number after each line). No code gives them a value; they survive a save and load.
	public String creator, info, annotation, image;		// 777
	public String description, album, artist, coverArt;	// 779, 780, 782, 793
	public String copyright, author, category;			// 780, 782, 793
	public String synonymId, sourceUrl;					// 781
	public long dbId, dateModifiedUtcMillis;			// 781
	public String language, version;					// 782
	public String createdDate, modifiedDate;			// 784
	public long createdTime, modifiedTime;				// 784, 787
	public String ownerId;								// 787
	public int sortOrder, flags;						// 787
	public String defaultTitle, defaultDescription;		// 790
	public AudioItem.TrackType defaultTrackType;		// 790
	public long defaultMaxAge;							// 790
	public String cover;								// 793

	private final List<AudioItem> items;
	/** Item indexes in play order. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * A row index, not a play position; -1 means no current track.
	 */
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		// finish runs while shuffleMode still has its default SEQUENTIAL, so the order starts as
		// 0..n-1. build and load set shuffleMode afterwards without reshuffling.
		finish();
	}

	/** A no-op hook called at the top of the activities' sync methods. */
	public static void syncState() {
	}

	/**
	 * True when any entry of the arrays is a FEED, which only the manager can expand. The entries
	 * are those of the files array.
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesArrayRes);
		String[] files = resources.getStringArray(trackFilesArrayRes);
		// types is read at every position of files, so the types array must be at least as long;
		// an unknown type name makes valueOf throw IllegalArgumentException.
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** A valid index or -1; other values are ignored. */
	public void setCurrentIndex(int index) {
		// Example: with 3 items, 2 and -1 are stored, while 3 or -5 leave the current index as it
		// was.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The -1 test means isCurrentIndex(-1) is false even when nothing is selected.
		return index != -1 && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item itself first, else the first that matches it; -1 if none. */
	public int indexOf(AudioItem item) {
		if (item == null) {
			return -1;
		}
		// items.indexOf compares with AudioItem.equals. The loop runs only while nothing has been
		// found, and it stops at the first item whose matches accepts the given one.
		int index = items.indexOf(item);
		for (int i = 0; index == -1 && i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				index = i;
			}
		}
		return index;
	}

	public int indexOfUrl(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, and among duplicate uris the first row wins.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Identity: the service holds this very instance. */
	public boolean matches(Object other) {
		return other == this;
	}

	/**
	 * The same playlist, a reloaded copy included: same id, and the same owner when both have one
	 * (a manager-expanded list has none).
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Example: two lists with id "a", where one owner is null and the other is set, are the
		// same; a null id is the same only as the very same object.
		return other == this || other != null && id != null && id.equals(other.id)
				&& (ownerClassName == null || other.ownerClassName == null || ownerClassName.equals(other.ownerClassName));
	}

	/** The same uri at every play position, so shuffling one list does not reorder the other. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		// The order lists are compared directly, whatever either list's shuffleMode, so a
		// SEQUENTIAL list whose order was shuffled earlier can count as different from an
		// identical unshuffled one.
		for (int p = 0; p < order.size(); p++) {
			if (!TextUtils.equals(items.get(order.get(p)).uri, other.items.get(other.order.get(p)).uri)) {
				return false;
			}
		}
		return true;
	}

	/** A new random play order; the rows and the current index stay. */
	public void shuffle() {
		// The whole order is shuffled, so the current track may land at any position, and previous
		// and next continue from wherever it landed.
		Collections.shuffle(order);
	}

	/** One step back in play order, wrapping to the end only with ALL_TRACKS. */
	public boolean previous() {
		// Example in SHUFFLE with order [2, 0, 1] and current index 0: position 1 - 1 = 0, so the
		// current index becomes 2. From index 2 the position is -1, which wraps to position 2,
		// index 1, only under ALL_TRACKS.
		int position = currentIndex == -1 ? -1 : positionOf(currentIndex) - 1;
		if (position < 0) {
			// The empty check keeps the wrap from asking for position -1.
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/**
	 * One step forward in play order, wrapping to the start only with ALL_TRACKS. At the end of a
	 * track (AUTOMATIC) ONE_TRACK keeps the current track and returns true, so it plays again.
	 */
	public boolean next(AdvanceMode mode) {
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			// Returns false when there is no current track, so ONE_TRACK never starts playback
			// from nothing.
			return currentIndex != -1;
		}
		// With no current track, play starts at position 0. Example in SHUFFLE with order [2, 0,
		// 1]: index 0 sits at position 1, so next moves to position 2, index 1. From index 1 the
		// end is passed and wraps to position 0, index 2, only under ALL_TRACKS.
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			position = 0;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/** Current index 0 (-1 when empty) and a fresh play order, shuffled in SHUFFLE mode. */
	public Playlist finish() {
		// This also resets the selection, so calling finish on a live list moves the current track
		// back to the first row.
		currentIndex = items.isEmpty() ? -1 : 0;
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
		return this;
	}

	private int positionOf(int index) {
		// In SEQUENTIAL mode the order list is ignored, so switching modes needs no rebuild.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	private int itemAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/** Copies the metadata fields from one Playlist or PlaylistExpander to another, or into JSON. */
	private static void copyMetadata(Object from, Object to) throws JSONException {
		try {
			for (String name : METADATA) {
				// getField sees only public fields, inherited ones included, so the metadata
				// fields must stay public.
				Object value = from.getClass().getField(name).get(from);
				// Enum values are written by name, the form readMetadata turns back with valueOf;
				// longs and ints are boxed and are always written.
				if (to instanceof JSONObject) {
					((JSONObject) to).put(name, value instanceof Enum ? ((Enum<?>) value).name() : value);
				} else {
					to.getClass().getField(name).set(to, value);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads back the metadata fields that copyMetadata wrote into JSON (a null is not written). */
	private static void readMetadata(JSONObject json, Playlist playlist) throws JSONException {
		try {
			for (String name : METADATA) {
				Field field = Playlist.class.getField(name);
				// The field's type picks the JSON getter; any type other than long, int or String
				// is read as AudioItem.TrackType, the only other type in METADATA.
				if (!json.has(name)) {
					continue;
				} else if (field.getType() == long.class) {
					field.setLong(playlist, json.getLong(name));
				} else if (field.getType() == int.class) {
					field.setInt(playlist, json.getInt(name));
				} else if (field.getType() == String.class) {
					field.set(playlist, json.getString(name));
				} else {
					field.set(playlist, AudioItem.TrackType.valueOf(json.getString(name)));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getString(JSONObject json, String name) throws JSONException {
		// isNull is true both for a missing key and for a JSON null, so either one reads back as
		// null instead of throwing.
		return json.isNull(name) ? null : json.getString(name);
	}

	/**
	 * Builds a playlist from the four resource arrays (the activity) or expands the manager's
	 * copies of them (the manager, on its worker thread; cancel comes from the main thread).
	 */
	public static class PlaylistExpander {

		/** The playlist id, "AudioNNNNNN/playlist_731732_495624_NNNNNN"; also the asset folder. */
		public String playlistId;
		public String title;
		public Playlist.PlaylistSource source;
		public Playlist.ShuffleMode shuffleMode;
		public Playlist.RepeatMode repeatMode;
		public String ownerClassName;

		// The metadata fields of Playlist, copied to the playlist by build().
		public String creator, info, annotation, image;		// 777
		public String description, album, artist, coverArt;	// 779, 780, 782, 793
		public String copyright, author, category;			// 780, 782, 793
		public String synonymId, sourceUrl;					// 781
		public long dbId, dateModifiedUtcMillis;			// 781
		public String language, version;					// 782
		public String createdDate, modifiedDate;			// 784
		public long createdTime, modifiedTime;				// 784, 787
		public String ownerId;								// 787
		public int sortOrder, flags;						// 787
		public String defaultTitle, defaultDescription;		// 790
		public AudioItem.TrackType defaultTrackType;		// 790
		public long defaultMaxAge;							// 790
		public String cover;								// 793

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are written by expand on the worker thread or by cancel on the main thread,
		 * and read from both.
		 */
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * Set only while readFeed has a feed open, so that cancel() on the main thread can
		 * disconnect it.
		 */
		private volatile HttpURLConnection connection;

		/** The activity side. */
		public PlaylistExpander(Context context) {
		}

		/** The manager side, from the skeleton playlist's id and title. */
		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/** Appends one item per entry of the arrays (files, titles, descriptions, types), as they are. */
		public PlaylistExpander fromResources(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int trackTypesArrayRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesArrayRes);
			String[] titles = resources.getStringArray(titlesArrayRes);
			String[] descriptions = resources.getStringArray(descriptionsArrayRes);
			String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
			for (int i = 0; i < files.length; i++) {
				// FEED entries are not expanded here; they become items of type FEED as they
				// stand.
				items.add(entry(files, titles, descriptions, trackTypes, i));
			}
			return this;
		}

		/**
		 * Appends the entries, each FEED replaced by the episodes of its RSS 2.0 feed. Stops at the
		 * first feed that cannot be fetched or parsed, or when cancelled; build() then returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			try {
				// The loop also stops after a failed feed, keeping the items gathered so far,
				// which build() then discards by returning null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem entry = entry(files, titles, descriptions, trackTypes, i);
					if (entry.type != AudioItem.TrackType.FEED) {
						items.add(entry);
					} else {
						try {
							readFeed(entry);
						} catch (RuntimeException e) {
							// A connection disconnected by cancel() can fail in any way: that is the cancel.
							if (!cancelled) {
								throw e;
							}
						} catch (IOException | SAXException | ParserConfigurationException e) {
							// A fetch or parse failure in any feed marks the whole expansion
							// failed; the loop does not skip to the next feed.
							e.printStackTrace();
							failed = true;
						}
					}
				}
			} finally {
				// done is set even when an exception escapes, so isPending is false for good once
				// expand has run.
				running = false;
				done = true;
			}
			return this;
		}

		/** One REMOTE_FILE per <item> with an <enclosure url>; title and description fall back to the entry's. */
		private void readFeed(AudioItem entry) throws IOException, SAXException, ParserConfigurationException {
			HttpURLConnection feedConnection = (HttpURLConnection) new URL(entry.uri).openConnection();
			// The connection is published before the cancelled check, so a cancel that came
			// earlier is caught by the check and a later one finds the connection to disconnect.
			connection = feedConnection;
			try {
				if (cancelled) {
					return;
				}
				feedConnection.setConnectTimeout(15000);
				feedConnection.setReadTimeout(15000);
				// A non-200 answer becomes an IOException, which expand turns into a failed
				// expansion.
				if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + feedConnection.getResponseCode() + " for " + entry.uri);
				}
				InputStream in = feedConnection.getInputStream();
				Document feed;
				try {
					feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				} finally {
					in.close();
				}
				// Well-formed XML whose root element is not rss is refused the same way.
				if (!"rss".equals(feed.getDocumentElement().getTagName())) {
					throw new IOException("Not an RSS feed: " + entry.uri);
				}
				// getElementsByTagName searches all descendants in document order, so episodes are
				// added in feed order.
				NodeList feedItems = feed.getElementsByTagName("item");
				for (int i = 0; i < feedItems.getLength() && !cancelled; i++) {
					Element feedItem = (Element) feedItems.item(i);
					Element enclosure = child(feedItem, "enclosure");
					// An item with no enclosure, or with an empty url, is skipped; getAttribute
					// gives "" for a missing attribute.
					if (enclosure != null && !"".equals(enclosure.getAttribute("url"))) {
						items.add(new AudioItem(enclosure.getAttribute("url"), text(feedItem, "title", entry.title),
								text(feedItem, "description", entry.description), AudioItem.TrackType.REMOTE_FILE));
					}
				}
			} finally {
				// Cleared before the disconnect, so a cancel() that comes later finds nothing to
				// disconnect.
				connection = null;
				feedConnection.disconnect();
			}
		}

		private static Element child(Element parent, String tag) {
			// Takes the first matching descendant at any depth, not only a direct child.
			NodeList nodes = parent.getElementsByTagName(tag);
			return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
		}

		private static String text(Element parent, String tag, String fallback) {
			Element element = child(parent, tag);
			String text = element != null ? element.getTextContent().trim() : "";
			// Example: a title element holding only spaces trims to "" and falls back to the
			// entry's title.
			return "".equals(text) ? fallback : text;
		}

		private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int i) {
			// Titles and descriptions may be shorter than files and fill in with "", but
			// trackTypes needs a valid constant name at every index or valueOf throws.
			return new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
					AudioItem.TrackType.valueOf(trackTypes[i]));
		}

		/**
		 * The playlist, current index 0 (-1 when empty); with no tracks added an empty skeleton.
		 * Null when expand was cancelled or a feed failed.
		 */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			// The items are copied, so later calls on the expander do not change the built
			// playlist.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = playlistId;
			playlist.title = title;
			playlist.folder = playlistId;
			playlist.ownerClassName = ownerClassName;
			// A null source or mode keeps the Playlist default.
			if (source != null) {
				playlist.source = source;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			try {
				// Copying into a Playlist never reaches the JSON branch, but the signature of
				// copyMetadata requires this catch.
				copyMetadata(this, playlist);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return playlist;
		}

		public boolean isPending() {
			// True only before expand starts; once it returns, done stays true, so this stays
			// false.
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}

		/** From the main thread: stops expand and aborts its open connection. */
		public void cancel() {
			// The flag is set before the disconnect, so a RuntimeException that the disconnect
			// causes inside readFeed is swallowed by expand and not rethrown.
			cancelled = true;
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Reads and writes a playlist as JSON, with the time it was saved, in the app's private files.
	 * state is volatile because the managers cancel from the main thread while the worker runs.
	 */
	public static class PlaylistFile {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Written by load and save on the worker thread, and set to CANCELLED from the main thread
		 * to stop them.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** Epoch ms of the save. */
		public long timestamp;
		private Playlist playlist;
		/**
		 * The snapshot built by the saving constructor; save adds the timestamp to it on each
		 * call.
		 */
		private final JSONObject json;

		/** For loading. */
		public PlaylistFile() {
			json = null;
		}

		/** For saving: a snapshot of the playlist, taken now. */
		public PlaylistFile(Playlist playlist) {
			json = new JSONObject();
			try {
				json.put("format", 1);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("source", playlist.source.name());
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				// The order is saved as it stands, so a shuffled play order survives the round
				// trip.
				json.put("order", new JSONArray(playlist.order));
				JSONObject metadata = new JSONObject();
				// Metadata goes into its own object, and null fields are left out.
				copyMetadata(playlist, metadata);
				json.put("metadata", metadata);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					// A null among the row's fields is left out and read back as null by
					// getString.
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				json.put("items", items);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Throws FileNotFoundException when the file is missing. A malformed file ends FAILED, and a
		 * cancel during the read leaves CANCELLED; both return normally.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			// openFileInput reads from the app's private files directory, where save writes.
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// State is tested after each read, so the chunk read when a cancel is seen is
				// dropped and reading stops there.
				for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				JSONObject file = new JSONObject(bytes.toString("UTF-8"));
				JSONArray items = file.getJSONArray("items");
				List<AudioItem> list = new ArrayList<AudioItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem audioItem = new AudioItem(getString(item, "uri"), getString(item, "title"), getString(item, "description"),
							AudioItem.TrackType.valueOf(item.getString("type")));
					audioItem.artist = getString(item, "artist");
					audioItem.album = getString(item, "album");
					audioItem.year = getString(item, "year");
					list.add(audioItem);
				}
				// The constructor's finish sets index 0 and an identity order; both are replaced
				// from the file below.
				Playlist loaded = new Playlist(list);
				loaded.id = getString(file, "id");
				loaded.title = getString(file, "title");
				loaded.folder = getString(file, "folder");
				loaded.source = PlaylistSource.valueOf(file.getString("source"));
				loaded.ownerClassName = getString(file, "ownerClassName");
				loaded.shuffleMode = ShuffleMode.valueOf(file.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(file.getString("repeatMode"));
				JSONArray order = file.getJSONArray("order");
				loaded.order.clear();
				for (int i = 0; i < order.length(); i++) {
					loaded.order.add(order.getInt(i));
				}
				// An out-of-range saved index is ignored, which leaves 0, or -1 for an empty list.
				loaded.setCurrentIndex(file.getInt("currentIndex"));
				readMetadata(file.getJSONObject("metadata"), loaded);
				timestamp = file.getLong("timestamp");
				// A cancel that arrives during parsing discards the result and leaves the state
				// CANCELLED.
				if (state != LoadState.CANCELLED) {
					playlist = loaded;
					state = LoadState.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				// The IllegalArgumentException case covers an unknown enum name passed to valueOf.
				state = LoadState.FAILED;
			}
		}

		/** The loaded playlist, or null. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes a temporary file and renames it over the old one, so a cancelled or failed save
		 * leaves the old file as it was. A cancel throws InterruptedIOException.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			timestamp = System.currentTimeMillis();
			String tempName = filename + ".tmp";
			OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
			try {
				// The timestamp is put into the shared snapshot on each save, replacing the one
				// from the previous save.
				out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				out.close();
			}
			File temp = context.getFileStreamPath(tempName);
			// Cancel is checked only once the whole temporary file is written; that file is then
			// removed and the old file stays.
			if (state == LoadState.CANCELLED) {
				temp.delete();
				throw new InterruptedIOException("Saving " + filename + " was cancelled");
			}
			if (!temp.renameTo(context.getFileStreamPath(filename))) {
				throw new IOException("Cannot rename " + temp + " to " + filename);
			}
			state = LoadState.DONE;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}
}
