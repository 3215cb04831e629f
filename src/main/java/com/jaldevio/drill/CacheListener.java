/*
 * Callback that AudioCacheMap invokes each time a key's cache state is set.
 */
package com.jaldevio.drill;

import com.jaldevio.drill.CacheItem.CacheState;

interface CacheListener {
	void onStatusChanged(String key, CacheState state);
}
