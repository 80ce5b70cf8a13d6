/*
 * Keeps one CacheItem per URI in a HashMap and acts as the data store behind the audio cache.
 * Every setter goes through getOrCreate, so writing to an unknown URI adds an entry, while readers
 * return defaults and leave the map unchanged. The listener is told about a status only when it
 * really changes. AudioCacheSaver writes the entries to a Parcel and AudioCacheLoader reads them
 * back; the listener is not part of that data.
 */
package com.mivorio.dev711926.app765024;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev711926.app765024.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the cache items by URI. Status changes are reported to the listener. It is Parcelable so that AudioCacheSaver can write it
 * to a file and AudioCacheLoader can hand it back. The cached files are kept in the "audio" folder of the application's cache
 * directory.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	// Shared placeholder for "no cache".
	public static final AudioCacheMap NO_CACHE = new AudioCacheMap();

	/**
	 * Guarded by this object's lock: the synchronized methods reach it directly, and getOrCreate
	 * is only called from them.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() { }

	/**
	 * Only called under the lock. It stores an empty item on first use, so the setters can write a
	 * single field without a null check.
	 */
	private CacheItem getOrCreate(String filename) {
		CacheItem item = items.get(filename);
		if (item == null) {
			item = CacheItem.empty();
			items.put(filename, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getCacheItem(String filename) {
		CacheItem item = items.get(filename);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		// Not synchronized because it reads no map state. It depends on the context held in
		// ConnectivityUtils.
		return new File(ConnectivityUtils.context.getCacheDir(), "audio").getPath();
	}

	@Override
	public synchronized void setListener(StatusListener listener) { this.listener = listener; }

	@Override
	public synchronized void setProgress(String filename, int progress) {
		getOrCreate(filename).progress = progress;
	}

	@Override
	public synchronized void setProgressStatus(String filename, int progress, CacheStatus status) {
		getOrCreate(filename).progress = progress;
		setStatus(filename, status);
	}

	@Override
	public synchronized void setStatus(String filename, CacheStatus status) {
		CacheItem item = getOrCreate(filename);
		// The listener is called only on a real change, and it runs while the lock is still held.
		// Setting the same status twice notifies once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) listener.onStatusChanged(filename, status);
		}
	}

	@Override
	public synchronized void setFilePath(String filename, String path) {
		getOrCreate(filename).filePath = path;
	}

	@Override
	public synchronized void setCompleted(String filename, boolean completed) {
		getOrCreate(filename).completed = completed;
	}

	@Override
	public synchronized boolean containsItem(String filename) {
		return items.containsKey(filename);
	}

	@Override
	public synchronized boolean isCached(String filename) {
		CacheItem item = items.get(filename);
		return item != null && item.completed;
	}

	@Override
	public synchronized CacheStatus getStatus(String filename) {
		CacheItem item = items.get(filename);
		return item != null ? item.status : CacheStatus.NONE;
	}

	@Override
	public synchronized String getFilePath(String filename) {
		CacheItem item = items.get(filename);
		return item != null ? item.filePath : "";
	}

	@Override
	public synchronized String getTempPath(String filename) {
		String path = getFilePath(filename);
		// An unknown URI has an empty file path, so the temp path is also empty rather than
		// ".tmp".
		return path.length() > 0 ? path + ".tmp" : "";
	}

	/**
	 * Makes the path of the cached copy of the given URI: its last path segment, prefixed with the URI's hash so that equal
	 * names from different places do not clash.
	 */
	@Override
	public String createFilePath(String filename) {
		String name = Uri.parse(filename).getLastPathSegment();
		// A URI with no path segment gives an empty name.
		if (name == null) name = "";
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCachePath(), Integer.toHexString(filename.hashCode()) + "_" + name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The layout is the entry count, then for each entry the URI, file path, completed as 1 or
		// 0, status name and progress. createFromParcel must read them in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.completed ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				CacheItem item = CacheItem.empty();
				String filename = in.readString();
				item.filePath = in.readString();
				item.completed = in.readInt() != 0;
				// valueOf throws for a status name it does not know, and AudioCacheLoader treats
				// that as a failed load.
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				map.items.put(filename, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
