package com.mivorio.dev711926.app765024;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev711926.app765024.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that holds an AudioCacheMap so that its data can be shared across multiple activities, including activities that
 * may be destroyed and re-created.
 * It uses the AudioCacheSaver and AudioCacheLoader services to save the cache to a file and to load it back, and the FileDownloader
 * service to download items. It broadcasts various messages via Android Intents which can be checked by other components.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	public AudioCacheService() { }
	
	// Set cache map reference.
	private AudioCacheStore cacheMap = new AudioCacheMap();
	
	private String savingFile;
	private boolean saving;
	private String loadedFile = "";
	private String loadingFile;
	private boolean loading;
	private String pendingLoadFile = "";
	private final Handler handler = new Handler();
	
	private void startSave(String filename) {
		// A repeat request for the file already being saved is dropped. savingFile is cleared on
		// SAVED, CANCELLED or ERROR, which then allows another save of that file. The initial null
		// savingFile never matches, so the first save always starts.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
			// Start AudioCacheSaver to save the cache map.
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The store is sent to the saver as an extra, so the cast needs cacheMap to be an
			// AudioCacheMap. Every assignment in this class keeps that true.
			intent.putExtra("com.mivorio.dev711926.app765024.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
			intent.putExtra("com.mivorio.dev711926.app765024.extra.FILENAME", filename);
			// Set before the service starts so that the saver receiver can match its reply by
			// filename.
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	
	@Override
	public final CacheItem getCacheItem(String filename) {
		// After onDestroy cacheMap is null, so this and the other store methods return defaults or
		// do nothing.
		return cacheMap != null ? cacheMap.getCacheItem(filename) : CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		return cacheMap != null ? cacheMap.getCachePath() : "";
	}

	@Override
	public final void setListener(StatusListener listener) { this.listener = listener; }
	private StatusListener listener;
	
	@Override
	public final void setProgress(String filename, int progress) {
		if (cacheMap != null) cacheMap.setProgress(filename, progress);
	}
	
	@Override
	public final void setProgressStatus(String filename, int progress, CacheStatus status) {
		if (cacheMap != null) cacheMap.setProgressStatus(filename, progress, status);
	}
	
	@Override
	public final void setStatus(String filename, CacheStatus status) {
		if (cacheMap != null) cacheMap.setStatus(filename, status);
	}
	
	@Override
	public final void setFilePath(String filename, String path) {
		if (cacheMap != null) cacheMap.setFilePath(filename, path);
	}
	
	@Override
	public final void setCompleted(String filename, boolean completed) {
		if (cacheMap != null ) cacheMap.setCompleted(filename, completed);
	}
	
    /**
     * Adds the item represented by the parameter fileUri to the cache and downloads it unless it is already cached.
     * @param fileUri The URI of the file to be downloaded.
     * @param force Whether the file should be re-downloaded (true) or not (false) if the file is already available in the cache.
     * @param play Whether the item should be played once it is available.
     * @return True if the item is already cached or the download request has been submitted, false otherwise.
     */
	public final boolean download(final String fileUri, boolean force, boolean play) {
    	// Check whether there is a cache map and a non-blank file URI.
    	if (cacheMap == null || fileUri == null || fileUri.length() <= 0) return false;
    	
    	// Check whether URI is already in cache.
    	if (!force && cacheMap.isCached(fileUri)) {
    		// A cached entry only short-circuits when its file is still on disk. Otherwise the
    		// item is downloaded again.
    		String filePath = cacheMap.getFilePath(fileUri);
    		if (new File(filePath).exists()) {
        		// A file found on disk marks the item READY, and the ALREADY_IN_CACHE event then
        		// reports its path.
        		cacheMap.setStatus(fileUri, CacheStatus.READY);
    			// Issue AlreadyInCache event.
        		Intent intent = new Intent();
        		intent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.ALREADY_IN_CACHE");
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
        		intent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", fileUri);
        		intent.putExtra("com.mivorio.dev711926.app765024.extra.TO_PATH", filePath);
        		intent.putExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", play);
        		sendBroadcast(intent);
        		return true;
    		}
    	}
    	
    	// Check whether network is available.
		if (ConnectivityUtils.isNetworkAvailable()) {
			cacheMap.setStatus(fileUri, CacheStatus.QUEUED);
	
	    	// Make sure the cache directory exists.
	    	File cacheDirectory = new File(cacheMap.getCachePath());
	    	// The result is ignored. It is also false when the directory already exists.
	    	cacheDirectory.mkdirs();
	    	
	    	// Create cached filename.
	    	String filePath = cacheMap.createFilePath(fileUri);
	    	// The new path is stored first, because the intent reads it back from the map.
	    	cacheMap.setFilePath(fileUri, filePath);
	    	
	    	// Download this item and cache in background.
	    	Intent intent = new Intent(this, FileDownloader.class);
	    	intent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", fileUri);
	    	intent.putExtra("com.mivorio.dev711926.app765024.extra.TO_PATH", cacheMap.getFilePath(fileUri));
	    	// The downloader is asked to send an audio Accept header.
	    	intent.putExtra("com.mivorio.dev711926.app765024.extra.ACCEPT_HEADER", "audio/*");
	    	intent.putExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", play);
	    	intent.putExtra("com.mivorio.dev711926.app765024.extra.OVERWRITE", force);
	    	// text/html is listed as unacceptable so the downloader can reject an HTML page served
	    	// in place of audio.
	    	ArrayList<String> mimeTypes = new ArrayList<String>();
	    	mimeTypes.add("text/html");
	    	intent.putStringArrayListExtra("com.mivorio.dev711926.app765024.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
	    	
	    	startService(intent);
		}
		else
			return false;
		
    	// True means the request was submitted, not that the file has arrived. DOWNLOADED is
    	// broadcast later.
    	return true;
	}
	
    /**
     * Broadcasts a generic error event without a message.
     */
	final void broadcastError() {
    	// Issue Error event.
		Intent intent = new Intent();
		// Used for saver and loader errors as well as downloader errors without a message.
		intent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE value, so receivers cannot tie it to an item.
		intent.putExtra("com.mivorio.dev711926.app765024.extra.FILE", "");
		sendBroadcast(intent);
    }

	/**
	 * Used to broadcast a status change for a particular URI.
	 */
	final void broadcastStatus(String fileUri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, and status must not be null.
		intent.putExtra("com.mivorio.dev711926.app765024.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev711926.app765024.extra.FILE", fileUri);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean containsItem(String filename) {
		return cacheMap != null ? cacheMap.containsItem(filename) : false;
	}
	
	@Override
	public final boolean isCached(String filename) {
		return cacheMap != null ? cacheMap.isCached(filename) : false;
	}
	
	@Override
	public final CacheStatus getStatus(String filename) {
		return cacheMap != null ? cacheMap.getStatus(filename) : CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath(String filename) {
		return cacheMap != null ? cacheMap.getFilePath(filename) : "";
	}
	
	@Override
	public final String getTempPath(String filename) {
		return cacheMap != null ? cacheMap.getTempPath(filename) : "";
	}
	
	@Override
	public final String createFilePath(String filename) {
		return cacheMap != null ? cacheMap.createFilePath(filename) : "";
	}
	
	/**
	 * Starts the AudioCacheLoader service to load the given cache file, unless that file is already being loaded.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(loadingFile)) {
			// Start AudioCacheLoader to load data from the cache file.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev711926.app765024.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			// The pending load is cleared here in case this call did not come from the saver
			// receiver.
			if (filename.equals(pendingLoadFile)) pendingLoadFile = "";
		}
	}
	
    /**
     * Switches to the cache stored in the given file. If another cache file is currently loaded, it is saved first and the
     * given file is loaded once saving has finished.
     */
	public final void switchTo(String filename) {
		// filename must not be null. An empty name does nothing.
		if (filename.length() > 0) {
			// If no cache file is loaded then start loading the given file straightaway.
			if (loadedFile == null || loadedFile.length() == 0) {
				startLoad(filename);
			}
			else {
				// Check whether filename is not the currently loaded file.
				if (!filename.equals(loadedFile)) {
					// Set pending file to be loaded once save is complete.
					pendingLoadFile = filename;
					// Save current cache to existing file.
					startSave(loadedFile);
				}
				else
					pendingLoadFile = "";
			}
		}
	}
    
    /**
     * Cancels a download that is in progress. The FileDownloader service reports the cancellation.
     * @param fileUri The URI of the file that has a download in progress.
     */
    public final void cancelDownload(String fileUri) {
    	if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
    		CacheStatus status = cacheMap.getStatus(fileUri);
    		// Only a DOWNLOADING item gets a cancel request. QUEUED and all other statuses are
    		// left untouched.
    		if (status == CacheStatus.QUEUED) {
    			// Queued items are left as they are.
    		}
    		else if (status == CacheStatus.DOWNLOADING) {
	    		// Ask the FileDownloader service to cancel the download.
	    		Intent intent = new Intent("com.mivorio.dev711926.app765024.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	    		intent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", fileUri);
	    		startService(intent);
    		}
    	}
    }
    
	@Override
	public void onCreate() {
		// Create a new AudioCacheMap if we don't already have one or only have the shared placeholder instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.NO_CACHE) {
			cacheMap = new AudioCacheMap();
		}
		// Register listener to broadcast status changes from cache manager.
		cacheMap.setListener(new StatusListener() {
			@Override
			public final void onStatusChanged(String filename, CacheStatus status) {
				broadcastStatus(filename, status);
				if (listener != null) listener.onStatusChanged(filename, status);
			}
		});
		
		// The null checks stop the receivers being registered twice.
		if (downloaderReceiver == null) {
	    	// Create receiver for handling events from the FileDownloader.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev711926.app765024.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("com.mivorio.dev711926.app765024.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev711926.app765024.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null)
	    		registerReceiver(downloaderReceiver, filter, "com.mivorio.dev711926.app765024.permission.AUDIO_CACHE", null);
		}
		
		if (saverReceiver == null) {
	    	// Create receiver for handling SAVED, CANCELLED and ERROR events.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.SAVED");
	    	filter.addAction("com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	saverReceiver = new AudioCacheSaverReceiver();
	    	if (saverReceiver != null) {
	    		registerReceiver(saverReceiver, filter, "com.mivorio.dev711926.app765024.permission.AUDIO_CACHE", null);
	    		// No save can be in progress until the receiver exists, so the state is reset.
	    		saving = false;
	    		savingFile = "";
	    	}
		}

		if (loaderReceiver == null) {
	    	// Create receiver for handling LOADED, CANCELLED and ERROR events.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.LOADED");
	    	filter.addAction("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	loaderReceiver = new AudioCacheLoaderReceiver();
	    	if (loaderReceiver != null) {
	    		registerReceiver(loaderReceiver, filter, "com.mivorio.dev711926.app765024.permission.AUDIO_CACHE", null);
	    		// No load can be in progress until the receiver exists, so the state is reset.
	    		loading = false;
	    		loadingFile = "";
	    	}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on every bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Request onRebind when clients bind again.
		return true;
	}
	
    /**
     * Receiver class for handling events broadcast by the AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
				// Replies for any other filename are ignored, so a late reply from an earlier save
				// cannot end the current one.
				if (filename != null && filename.equals(savingFile)) {
		        	// Issue AudioCacheService's Saved event.
	        		Intent msgIntent = new Intent();
	        		msgIntent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.SAVED");
	        		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		msgIntent.putExtra("com.mivorio.dev711926.app765024.extra.FILENAME", filename);
	        		sendBroadcast(msgIntent);
	        		// Clear the saving state before starting the pending load.
	        		saving = false;
	        		savingFile = "";
	        		// The pending load from switchTo starts here, after the old cache file has
	        		// been written.
	        		if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
	        			startLoad(pendingLoadFile);
	        			pendingLoadFile = "";
	        		}
				}
	        }
	        else if ("com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					// A cancelled save still lets the pending switch go ahead.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
	        			startLoad(pendingLoadFile);
	        			pendingLoadFile = "";
	        		}
				}
	        }
	        else if ("com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					// A failed save still lets the pending switch go ahead, so the old cache may
					// not have been written.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
	        			startLoad(pendingLoadFile);
	        			pendingLoadFile = "";
	        		}
				}
	        }
		}
    }
	private AudioCacheSaverReceiver saverReceiver;
	
    /**
     * Receiver class for handling events broadcast by the AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
				// Only the reply for the file currently being loaded is applied.
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
		        	// Update cache map reference.
		        	cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev711926.app765024.extra.AUDIO_CACHE");
		        	// A load that completes the pending switch must not be started again by a
		        	// later save reply.
		        	if (filename.equals(pendingLoadFile)) pendingLoadFile = "";
		        	// Register listener to broadcast status changes from cache manager.
	        		cacheMap.setListener(new StatusListener() {
		    			@Override
		    			public final void onStatusChanged(String filename, CacheStatus status) {
	    					broadcastStatus(filename, status);
	    					if (listener != null) listener.onStatusChanged(filename, status);
		    			}
		    		});
		        	// Issue AudioCacheService's Loaded event.
	        		Intent msgIntent = new Intent();
	        		msgIntent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.LOADED");
	        		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		msgIntent.putExtra("com.mivorio.dev711926.app765024.extra.FILENAME", filename);
	        		sendBroadcast(msgIntent);
	        		loading = false;
	        		loadingFile = "";
				}
	        }
	        else if ("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
		    		loading = false;
		    		loadingFile = "";
				}
	        }
	        else if ("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
		    		loading = false;
		    		loadingFile = "";
				}
	        }
		}
    }
	private AudioCacheLoaderReceiver loaderReceiver;
	
    /**
     * Broadcasts that saving or loading the given cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
    	// Issue AudioCacheService's Cancelled event.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev711926.app765024.extra.FILENAME", filename);
		sendBroadcast(intent);
    }
	
    /***
     * This receiver handles events broadcast by the FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev711926.app765024.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	// Update status.
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
		        	// Downloader events for URIs missing from the current map are ignored, for
		        	// example after switching to another cache file.
		        	if (cacheMap.containsItem(fromUri)) {
		        		String toPath = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.TO_PATH");
		        		cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
		        		// Issue Downloading event.
		        		Intent taskIntent = new Intent();
		        		taskIntent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.DOWNLOADING");
		        		taskIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		taskIntent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", fromUri);
		        		taskIntent.putExtra("com.mivorio.dev711926.app765024.extra.TO_PATH", toPath);
		        		sendBroadcast(taskIntent);
		        	}
	    		}
	        }
	        // This is a plain if rather than else-if. An action matches only one of these strings,
	        // so at most one branch still acts.
	        if ("com.mivorio.dev711926.app765024.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	// Mark download as complete.
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
		        	if (cacheMap.containsItem(fromUri)) {
		        		String toPath = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.TO_PATH");
		        		cacheMap.setCompleted(fromUri, true);
		        		cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
		        		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", false);
		        		// Issue Downloaded event.
		        		Intent taskIntent = new Intent();
		        		taskIntent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.DOWNLOADED");
		        		taskIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		taskIntent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", fromUri);
		        		taskIntent.putExtra("com.mivorio.dev711926.app765024.extra.TO_PATH", toPath);
		        		taskIntent.putExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", autoplay);
		        		sendBroadcast(taskIntent);
		        	}
	    		}
	        }
	        else if ("com.mivorio.dev711926.app765024.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	// Mark item as cancelled.
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
		        	if (cacheMap.containsItem(fromUri)) {
		        		cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
		        	}
	    		}
	        }
	        else if ("com.mivorio.dev711926.app765024.FileDownloader.broadcast.ERROR".equals(action)) {
	        	// Mark item as failed and issue Error event.
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
		        	if (cacheMap.containsItem(fromUri)) {
		        		cacheMap.setStatus(fromUri, CacheStatus.ERROR);
		        		
		                // A missing or empty message falls back to the generic error, which
		                // carries no FILE extra.
		                String errorMsg = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.ERROR_MESSAGE");
		                if (errorMsg != null && errorMsg.length() > 0) {
		                	// Issue Error event with specific message.
		                	Intent taskIntent = new Intent();
		                	taskIntent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.ERROR");
		                	taskIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	taskIntent.putExtra("com.mivorio.dev711926.app765024.extra.ERROR_MESSAGE", errorMsg);
		                	taskIntent.putExtra("com.mivorio.dev711926.app765024.extra.FILE", fromUri);
		                	sendBroadcast(taskIntent);
		                }
		                else {
		                	// Issue Error event.
		                	broadcastError();
		                }
		        	}
	    		}
	        }
    	}
    }
    private FileDownloaderReceiver downloaderReceiver;
	
    /**
     * Deletes the cached file of an item using the FileDeleter class and handles the callback. After deletion the item's status
     * is set to READY.
     * @param fileUri The URI of the file whose cached copy is to be deleted.
     * @return True if the item is cached and the deletion was handled, false otherwise.
     */
	public final boolean deleteCache(final String fileUri) {
    	if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
    		// Deletion is refused when no network is available, even though the file is local.
    		if (ConnectivityUtils.isNetworkAvailable()) {
    			if (cacheMap.isCached(fileUri)) {
	    			// Get cache filename.
	    			final String filePath = cacheMap.getFilePath(fileUri);
	    			
	            	// True is returned even when the path is empty and nothing is done.
	            	if (filePath != null && filePath.length() > 0) {
		    			if (new File(filePath).exists()) {
		            		// The outcome arrives through the callback. Statuses and broadcasts
		            		// are only updated there, not when this method returns.
		            		FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
		            			@Override
		            			public final void onDeleteResult(boolean deleted) {
		            				if (deleted) {
		            					// Reset the item's cache state.
		    		                    cacheMap.setCompleted(fileUri, false);
		    		                    cacheMap.setStatus(fileUri, CacheStatus.READY);
		    		                    
		    		                    // Issue Deleted event.
		    		            		Intent intent = new Intent();
		    		            		intent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.DELETED");
		    		            		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		            		intent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", fileUri);
		    		            		intent.putExtra("com.mivorio.dev711926.app765024.extra.TO_PATH", filePath);
		    		            		sendBroadcast(intent);
		            				}
		            				else {
		            					// Issue Error event.
		    		            		Intent intent = new Intent();
		    		            		intent.setAction("com.mivorio.dev711926.app765024.AudioCache.broadcast.ERROR");
		    		            		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		            		// The message is built from a string resource with the
		    		            		// file path as its argument.
		    		            		intent.putExtra("com.mivorio.dev711926.app765024.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, filePath));
		    		            		intent.putExtra("com.mivorio.dev711926.app765024.extra.FILE", fileUri);
		    		            		sendBroadcast(intent);
		            				}
		            			}
		            		});
		            		deleter.execute(filePath);
		    			}
		    			else {
		                    cacheMap.setCompleted(fileUri, false);
		                    cacheMap.setStatus(fileUri, CacheStatus.READY);
		    			}
	            	}
	            	return true;
    			}
    		}
    	}

    	return false;
    }
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
		}
		if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFile = "";
		}
		if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFile = "";
		}
		// Save current cache to existing file.
		startSave(loadedFile);
		// Reset cache map to make sure any event handlers reference are released.
		if (cacheMap != null) cacheMap.setListener(null);
		cacheMap = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both the intent and its action must be non-null here. START_NOT_STICKY avoids restarts
		// with a null intent.
		final String action = intent.getAction();
    	if (action.equals("com.mivorio.dev711926.app765024.AudioCache.action.START")) {
    		// Nothing to do.
    	}
    	else if (action.equals("com.mivorio.dev711926.app765024.AudioCache.action.SAVE_CACHE")) {
    		// Save the current cache using the specified filename.
			String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
			// A missing or empty filename falls back to the default cache file name.
			if (filename == null || filename.length() == 0) filename = "com.mivorio.dev711926.app765024_cache.dat";
			startSave(filename);
        }
    	else if (action.equals("com.mivorio.dev711926.app765024.AudioCache.action.LOAD_CACHE")) {
    		// Load the cache from the specified filename.
			String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
			// Uses the same default name as SAVE_CACHE, so a bare load reads what a bare save
			// wrote.
			if (filename == null || filename.length() == 0) filename = "com.mivorio.dev711926.app765024_cache.dat";
			startLoad(filename);
        }
    	else if (action.equals("com.mivorio.dev711926.app765024.AudioCache.action.SET_ITEM")) {
    		// Nothing to do.
        }
    	else if (action.equals("com.mivorio.dev711926.app765024.AudioCache.action.DOWNLOAD")) {
    		// Download an item.
    		String fromUri = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FROM_URI");
    		boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev711926.app765024.extra.OVERWRITE", false);
    		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", false);
    		download(fromUri, forceDownload, autoplay);
        }
    	else if (action.equals("com.mivorio.dev711926.app765024.AudioCache.action.DELETE")) {
    		String fromUri = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FROM_URI");
    		deleteCache(fromUri);
        }
		// The service is not recreated after being killed. Its state returns only through a new
		// LOAD_CACHE request.
		return Service.START_NOT_STICKY;
	}

}
