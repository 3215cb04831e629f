package com.jaldevio.drill;

import com.jaldevio.drill.CacheItem.CacheState;

/** The audio cache: an item per track key, with its file, state and progress. */
interface CacheStore {
	CacheItem getItem(String key);

	String getCachePath();

	void setListener(CacheListener listener);

	void setItemProgress(String key, int progress);

	/** Sets the item's state together with the position it was reached at. */
	void setItemStatusAt(String key, int status, CacheState state);

	void setItemStatus(String key, CacheState state);

	void setItemPath(String key, String path);

	void setItemDownloaded(String key, boolean downloaded);

	boolean isItemKnown(String key);

	/** Known and downloaded. */
	boolean isCached(String key);

	CacheState getItemStatus(String key);

	String getItemPath(String key);

	/** The file name the item has in the cache folder. */
	String getItemAlias(String key);

	/** Where a download of the item is written. */
	String getTempPath(String key);
}
