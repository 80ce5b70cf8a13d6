package com.mivorio.dev711926.app765024;

import com.mivorio.dev711926.app765024.CacheItem.CacheStatus;

/**
 * Listener for changes of the cache status of an item.
 */
public interface StatusListener {
	/**
	 * Called with the item's file name and its new cache status.
	 */
	void onStatusChanged(String filename, CacheStatus status);
}
