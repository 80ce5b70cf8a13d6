package com.mivorio.dev711926.app765024;

/**
 * The cache state of one item of the AudioCacheMap: where its file is kept, whether the file is complete, its status and its
 * progress.
 */
public class CacheItem {

	public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public boolean completed;
	public CacheStatus status = CacheStatus.NONE;
	public String filePath = "";
	public int progress;

	/**
	 * Returns a new item that is not cached and has no status.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
