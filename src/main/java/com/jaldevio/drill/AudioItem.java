/*
 * Holds one track's text fields and kind, and carries them between components as a Parcelable.
 * Equality compares all seven fields while the hash uses only the uri. This stays consistent
 * because equal items always share a uri.
 */
package com.jaldevio.drill;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

	/** A track's kind, as the playlist's track types array names it. */
	public enum TrackType {
		ASSET, URL, STREAM;

		boolean isLiveStream() {
			return this == STREAM;
		}

		/** "asset", "url" or "stream". */
		static TrackType of(String type) {
			// Upper-casing with Locale.US keeps the lookup steady in locales with other case
			// rules, such as Turkish. Any other string makes valueOf throw
			// IllegalArgumentException.
			return valueOf(type.toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	String title;
	String description;
	String uri;
	String album = "";
	String artist = "";
	String year = "";
	TrackType trackType;

	AudioItem(String title, String description, String uri, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote file or live stream. */
	boolean isUrl() {
		return !isAsset();
	}

	/** A remote file that is not a live stream. */
	boolean isDownloadable() {
		return trackType == TrackType.URL;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return ObjectUtils.equal(a, b);
	}

	static String normalizeUri(String uri) {
		String result = uri.trim();
		// Trims, then drops only one trailing slash: " a/b// " becomes "a/b/".
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Only the uri is hashed. Two items with the same uri but other differing fields share a
		// bucket yet stay unequal.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the indexes createFromParcel reads, with the trackType
		// name at index 6.
		out.writeStringArray(new String[] {title, description, uri, album, artist, year, trackType.name()});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			String[] f = in.createStringArray();
			// album, artist and year are set afterwards because the constructor takes only four
			// fields.
			AudioItem item = new AudioItem(f[0], f[1], f[2], TrackType.valueOf(f[6]));
			item.album = f[3];
			item.artist = f[4];
			item.year = f[5];
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
