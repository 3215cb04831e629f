/*
 * Holds one audio screen's tracks, current index, and shuffle and repeat modes, and moves the
 * current index for AudioService through next and previous. PlaylistBuilder makes a playlist from
 * parallel arrays of files, titles, descriptions and types. PlaylistLoader writes a playlist as
 * JSON and reads the JSON back, after which the Playlist(PlaylistLoader, Context) constructor
 * rebuilds the fields, so the keys written and read must match. A static cache per screen class
 * answers whether a screen has remote tracks until refreshState clears it.
 */
package com.jaldevio.drill;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** The tracks of one audio screen, with the current track, shuffle order and modes. */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: the listener asked, or the track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	/** isExpandable's answers by activity class. */
	private static final Map<String, Boolean> expandable = new HashMap<String, Boolean>();

	String id;
	String name;
	/** The asset folder: the part of the name before "/". */
	String folder;
	String ownerClassName;
	PlaylistSource source;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaylistBuilder.LoadMode loadMode;
	long lastModified;
	String info;
	String settings;
	String properties;
	String extras;
	List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indexes in play order while shuffled. */
	List<Integer> shuffleOrder;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track, and getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
		// Example: "drill/intro" gives folder "drill". An empty name, or one starting with "/",
		// gives "".
		folder = name != null ? name.split("/")[0] : "";
	}

	/** The playlist a loader has read. */
	Playlist(PlaylistLoader loader, Context context) {
		// load must have succeeded first, or json is null. The loader's private json is reachable
		// here because both classes are nested in Playlist.
		this(loader.json.optString("id"), loader.json.optString("name"));
		JSONObject json = loader.json;
		// The null fallback keeps absent keys null rather than empty. write leaves out null
		// values, so they round-trip as null.
		ownerClassName = json.optString("ownerClassName", null);
		// Enum fields use valueOf, so a missing key (optString gives "") or an unknown name throws
		// IllegalArgumentException.
		source = PlaylistSource.valueOf(json.optString("source"));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
		loadMode = PlaylistBuilder.LoadMode.valueOf(json.optString("loadMode"));
		lastModified = json.optLong("lastModified");
		info = json.optString("info", null);
		settings = json.optString("settings", null);
		properties = json.optString("properties", null);
		extras = json.optString("extras", null);
		JSONArray tracks = json.optJSONArray("items");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			JSONObject track = tracks.optJSONObject(i);
			// A missing trackType throws the same way, while a missing title, description or uri
			// becomes "".
			AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
					track.optString("uri"), AudioItem.TrackType.valueOf(track.optString("trackType")));
			item.album = track.optString("album");
			item.artist = track.optString("artist");
			item.year = track.optString("year");
			items.add(item);
		}
		JSONArray order = json.optJSONArray("shuffleOrder");
		if (order != null) {
			shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < order.length(); i++)
				shuffleOrder.add(order.optInt(i));
		}
		// A missing currentIndex falls back to -1, meaning no current track.
		currentIndex = json.optInt("currentIndex", -1);
	}

	/** True when the activity's track types hold a remote entry; the answer is kept until refreshState. */
	static synchronized boolean isExpandable(Context context) {
		// Keyed by simple class name, so there is one answer per screen class, and the resource
		// looked up is that name plus "_track_types".
		String owner = context.getClass().getSimpleName();
		Boolean answer = expandable.get(owner);
		if (answer == null) {
			answer = false;
			int typesId = context.getResources().getIdentifier(owner + "_track_types", "array", context.getPackageName());
			if (typesId != 0) {
				// Any entry other than an asset makes the answer true. No such array at all gives
				// false.
				for (String type : context.getResources().getStringArray(typesId))
					answer |= AudioItem.TrackType.of(type) != AudioItem.TrackType.ASSET;
			}
			expandable.put(owner, answer);
		}
		return answer;
	}

	static synchronized void refreshState() {
		expandable.clear();
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrent(int index) {
		return index == currentIndex;
	}

	/** The same playlist, perhaps with other contents: same id and owner. */
	boolean isSameAs(Playlist other) {
		// Contents, index and modes aren't compared.
		return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
	}

	void shuffle() {
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			shuffleOrder.add(i);
		// Uses Collections.shuffle's default random source, so each call gives a new order.
		Collections.shuffle(shuffleOrder);
	}

	/** Moves to the next track and returns its index, or -1 at the end. */
	int next(AdvanceReason reason) {
		// ONE_TRACK repeats only when a track ends by itself; a manual next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		return move(1);
	}

	/** Moves to the previous track and returns its index, or -1 at the start. */
	int previous() {
		return move(-1);
	}

	private int move(int step) {
		int count = items.size();
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// A missing or stale shuffle order, for example after tracks were added, is rebuilt, which
		// also reorders every track.
		if (shuffled && (shuffleOrder == null || shuffleOrder.size() != count))
			shuffle();
		// When shuffled, positions are ranks in shuffleOrder, not item indexes. A current index
		// absent from the order gives -1.
		int from = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
		// With no current track, previous steps back from the first one, so ALL_TRACKS gives the last.
		int position = (from == -1 && step < 0 ? 0 : from) + step;
		if (position < 0 || position >= count) {
			// Only ALL_TRACKS wraps around.
			if (repeatMode != RepeatMode.ALL_TRACKS || count == 0)
				return -1;
			// Example with 4 tracks and ALL_TRACKS: previous from rank 0 gives -1, which maps to
			// 3, and next from 3 gives 4, which maps to 0. step is only ever 1 or -1, so no other
			// out-of-range value reaches this line.
			position = (position + count) % count;
		}
		// Shuffled ranks map back to item indexes, so currentIndex holds an item index in both
		// modes.
		currentIndex = shuffled ? shuffleOrder.get(position) : position;
		return currentIndex;
	}

	/** Builds a playlist from the track arrays; cancel() stops it between tracks. */
	public static class PlaylistBuilder {
		public enum LoadMode { PENDING, RUNNING, RESOURCES, COMPLETE }

		String id;
		String name;
		String ownerClassName;
		String info;
		String settings;
		String properties;
		String extras;
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * volatile so the mode build sets is seen by threads that read isRunning.
		 */
		volatile LoadMode loadMode = LoadMode.PENDING;
		private volatile boolean cancelled;
		/**
		 * Empty by default, so a build with no tracks set makes an empty playlist.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The four arrays are parallel: build reads each at the same index, so titles,
		 * descriptions and types must be at least as long as files.
		 */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			setTracks(files, titles, descriptions, types);
			return this;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isRunning() {
			return loadMode == LoadMode.RUNNING;
		}

		/** A cancelled build returns early and stays RUNNING. */
		Playlist build() {
			// Only a PENDING builder moves to RUNNING. Any other mode, such as RESOURCES set by
			// the caller, passes through to the playlist unchanged.
			if (loadMode == LoadMode.PENDING)
				loadMode = LoadMode.RUNNING;
			// With no id, the name serves as the id that isSameAs compares.
			Playlist playlist = new Playlist(id != null ? id : name, name);
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.info = info;
			playlist.settings = settings;
			playlist.properties = properties;
			playlist.extras = extras;
			// lastModified records the build time.
			playlist.lastModified = System.currentTimeMillis();
			for (int i = 0; i < files.length; i++) {
				// cancelled is checked before each track. A cancel returns a playlist holding the
				// tracks added so far, with its loadMode left null.
				if (cancelled)
					return playlist;
				// TrackType.of throws on an unknown type string.
				playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.of(types[i])));
			}
			if (loadMode == LoadMode.RUNNING)
				loadMode = LoadMode.COMPLETE;
			playlist.loadMode = loadMode;
			return playlist;
		}
	}

	/** Writes a playlist as JSON with its save time, and reads it back. */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, LOADING, SAVING, COMPLETE, CANCELLED, FAILED }

		volatile LoadState loadState = LoadState.PENDING;
		/**
		 * The time the file was written, taken from its savedAt key.
		 */
		long savedAt;
		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isRunning() {
			return loadState == LoadState.LOADING || loadState == LoadState.SAVING;
		}

		/** Reads the app's file; FileNotFoundException when there is none. */
		void load(Context context, String filename) throws IOException {
			loadState = LoadState.LOADING;
			try (InputStream in = context.openFileInput(filename)) {
				// The "\\A" delimiter makes the Scanner return the whole stream as one token. An
				// empty file throws NoSuchElementException.
				json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				savedAt = json.getLong("savedAt");
				// COMPLETE is set only if no other thread changed the state during the read.
				if (loadState == LoadState.LOADING)
					loadState = LoadState.COMPLETE;
			} catch (JSONException | java.util.NoSuchElementException e) {
				// Bad JSON, a missing savedAt or an empty file marks FAILED without throwing, so
				// callers must check loadState.
				loadState = LoadState.FAILED;
			} catch (IOException e) {
				// Other I/O errors, including a missing file, are rethrown after marking FAILED.
				loadState = LoadState.FAILED;
				throw e;
			}
		}

		void write(DataOutputStream out) throws IOException {
			try {
				// put with a null value removes the key, so a null id, name, ownerClassName, info,
				// settings, properties or extras is left out. The constructor then reads ids and
				// names back as "" and the rest as null.
				JSONObject json = new JSONObject()
						.put("savedAt", System.currentTimeMillis())
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("ownerClassName", playlist.ownerClassName)
						.put("source", playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("loadMode", playlist.loadMode.name())
						.put("lastModified", playlist.lastModified)
						.put("info", playlist.info)
						.put("settings", playlist.settings)
						.put("properties", playlist.properties)
						.put("extras", playlist.extras)
						.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("album", item.album).put("artist", item.artist)
							.put("year", item.year).put("trackType", item.trackType.name()));
				}
				json.put("items", tracks);
				if (playlist.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				// The JSON is written as UTF-8 bytes with no length prefix or terminator, so the
				// file holds just this JSON, as load expects.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// JSON errors surface as IOException, so callers handle a single failure type.
				throw new IOException(e);
			}
		}
	}
}
