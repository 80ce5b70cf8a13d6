package com.mivorio.dev711926.app765024;

import com.mivorio.dev711926.app765024.CacheItem.CacheStatus;

/**
 * The operations on the audio cache, keyed by the URI (filename) of an item. Implemented by AudioCacheMap, which holds the data,
 * and by AudioCacheService, which hands them on to its map.
 */
public interface AudioCacheStore {
	CacheItem getCacheItem(String filename);
	String getCachePath();
	void setListener(StatusListener listener);
	void setProgress(String filename, int progress);
	void setProgressStatus(String filename, int progress, CacheStatus status);
	void setStatus(String filename, CacheStatus status);
	void setFilePath(String filename, String path);
	void setCompleted(String filename, boolean completed);
	boolean containsItem(String filename);
	boolean isCached(String filename);
	CacheStatus getStatus(String filename);
	String getFilePath(String filename);
	String getTempPath(String filename);
	String createFilePath(String filename);
}
