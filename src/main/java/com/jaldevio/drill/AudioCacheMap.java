/*
 * Keeps the audio cache's entries per track key in insertion order and creates an entry on the
 * first write to a key. It tells one listener of each state write. Reads go through getItem, which
 * returns the shared empty CacheItem for an unknown key, so a lookup never adds an entry. write
 * and read give the map one binary form, used both for the cache file and, through a byte array,
 * as its Parcel form, so both stores stay in the same format.
 */
package com.jaldevio.drill;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaldevio.drill.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache kept in a map by key, its files in one cache folder. */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * The LinkedHashMap keeps insertion order, so write emits entries in the order their keys were
	 * first set, and read rebuilds that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/** The key's item, added when unknown. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key) {
		// An unknown key gets CacheItem.empty(), one shared instance. Changing what this returns
		// for such a key would change the answer for every unknown key.
		return isItemKnown(key) ? items.get(key) : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "com.jaldevio.drill/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemProgress(String key, int progress) {
		item(key).progress = progress;
	}

	@Override
	public void setItemStatusAt(String key, int status, CacheState state) {
		// The position goes into progress, the same field setItemProgress writes. setItemStatus
		// then stores the state and notifies the listener.
		item(key).progress = status;
		setItemStatus(key, state);
	}

	@Override
	public void setItemStatus(String key, CacheState state) {
		item(key).state = state;
		// The listener fires on every status write, even when the state is unchanged.
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	@Override
	public void setItemPath(String key, String path) {
		item(key).path = path;
	}

	@Override
	public void setItemDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	@Override
	public boolean isItemKnown(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public CacheState getItemStatus(String key) {
		return getItem(key).state;
	}

	@Override
	public String getItemPath(String key) {
		return getItem(key).path;
	}

	/** A name made from the key's hash, keeping its file extension. */
	@Override
	public String getItemAlias(String key) {
		// Example: for a key ending in "/dir/song.mp3", name is "song.mp3" and dot is 4, so the
		// alias is the key's hash in hex followed by ".mp3". A last segment with no dot gives no
		// extension.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return Integer.toHexString(key.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
	}

	@Override
	public String getTempPath(String key) {
		// The temp path is the alias inside the cache folder, so a key's download lands under the
		// same name the cache uses for it.
		return new File(getCachePath(), getItemAlias(key)).getPath();
	}

	/**
	 * The layout is the entry count, then for each entry its key, path, downloaded flag, state
	 * name and progress. read must consume the fields in exactly this order.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().path);
			out.writeBoolean(entry.getValue().downloaded);
			out.writeUTF(entry.getValue().state.name());
			out.writeInt(entry.getValue().progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less yields an empty map. An unknown state name makes valueOf throw
		// IllegalArgumentException, which is not an IOException.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// writeToParcel can't declare IOException, so any failure is rethrown unchecked.
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
