/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a broadcast. Progress goes to a private SharedPreferences entry
 * through writeStatus, so other components can poll it with the static readers without binding to
 * the service. A load puts its playlist in the static cache; an expand needs that cached playlist,
 * builds a larger one from string-array resources, replaces the cache and may save it; a save
 * writes whatever is cached. Cancel requests arrive on the main thread in onStartCommand and set
 * flags that the worker and the running loader or expander observe.
 */
package com.mivorio.dev711926.app765024;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* An {@link android.app.IntentService} subclass for handling different aspects
* of playlist management.
* 
*/
public class Audio279667_PlaylistManager
extends IntentService {
    /**
     * Names the preferences file that holds the status and the key inside it; readStatus and
     * writeStatus must use the same pair.
     */
    private static final String PREF_KEY = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager";
    private static final String PREF_METHOD_STATUS = "STATUS";

    /**
     * These requests are handled by onHandleIntent, except ACTION_CANCEL, which acts in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast gets CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus whichever of
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID is known.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Maximum playlist age in milliseconds for ACTION_LOAD; zero or a negative value turns the
     * staleness check off.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev711926.app765024.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of four string-array resources for ACTION_EXPAND; each defaults to 0 when absent, so
     * callers must supply all of them for getStringArray to succeed.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711926.app765024.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = "com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.mivorio.dev711926.app765024.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so the playlist outlives the service instance and stays readable through
     * getCachedPlaylist after the service stops; it is written on the worker thread.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * Holds the last status passed to writeStatus; it is volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces loader, and each expand replaces expander; onStartCommand and
     * onDestroy reach into them from the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Only ACTION_CANCEL sets this, on the main thread; the worker checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled = false;

    public Audio279667_PlaylistManager() {
        super("Audio279667_PlaylistManager");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Static status and cache accessors.
    //////////////////////////////////////////////////////////////////////////////////////////////////


    /**
    * Reads the status of the service.
    *
    * @return The current playlist status or UNKNOWN.
    */
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        // A missing key reads as UNKNOWN; a stored name that is not a PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        if ((settings != null) && settings.contains(PREF_METHOD_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_METHOD_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
    * Returns whether the service is working on a loading/expanding task.
    */
    static boolean isLoading (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
        // a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
    * Returns whether the service is working on an expanding task.
    */
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
    * Returns whether the service is working on a saving/expanding task.
    */
    static boolean isSaving (final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
    * Returns the current cached {@link Playlist}.
    */
    static Playlist getCachedPlaylist () {
        // Stays null until a load or expand succeeds or setCachedPlaylist is called.
        return cachedPlaylist;
    }


    /**
    * (Over)Writes a cached {@link Playlist}.
    */
    static void setCachedPlaylist (final Playlist playlist) {
        cachedPlaylist = playlist;
    }



    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle management.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so a cancel
        // reaches the loader or expander while an earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A loader that is writing a file is left alone while status is SAVING, so a save in
        // progress is not cut off; otherwise a running loader is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }



    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Intent handling.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
    * Called on an unnamed worker thread to handle all intent queuing.
    */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // ACTION_LOAD writes LOADING before it checks the filename, so pollers see LOADING
            // even for a request that is rejected at once.
            if (ACTION_LOAD.equals(action)) {
                // 1) Load playlist.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING; the error
                // broadcast then leaves out EXTRA_FILENAME when the name is null.
                if ((filename == null) || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns non-null only after writing FRESH; every other outcome
                // returns null.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is read from three places: the flag, the loader's state, and an
                // expander left over from an earlier expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // 2.1) Notify loaded playlist.
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast goes out, so a receiver
                            // calling getCachedPlaylist sees this playlist; the loaded broadcast
                            // carries only the filename.
                            cachedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // 2.2) No playlist loaded.
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status written by loadPlaylist, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // 1) Expand playlist.
                writeStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the cached playlist; without one, the request ends with
                // ERROR_EXPANDING and an error broadcast that carries only the status.
                final Playlist playlist = getCachedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename passes this test and then makes savePlaylist report
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist outPlaylist;
                    // A cancel that arrived before this point skips the expansion altogether.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        outPlaylist = null;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // A new expander is made for each request and stored in the field so a
                            // cancel can reach it; the cached playlist's metadata is copied onto
                            // it before expand and build produce the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                outPlaylist = null;
                            }
                        } else {
                            outPlaylist = null;
                        }
                    } else {
                        outPlaylist = null;
                    }
                    // A cancel during expand shows up here as expander.isCancelled() and is
                    // reported with the original playlist id, even if expand still returned a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outPlaylist != null) {
                        // 2.1) Notify expanded playlist.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (outPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cached one before receivers learn
                            // of it through its id.
                            cachedPlaylist = outPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // 3) Optionally save playlist.
                        if (saveAfterExpanding) {
                            // The save runs on this worker thread straight after and writes
                            // SAVING, then SAVED or ERROR_SAVING, so the final status reflects the
                            // save rather than EXPANDED.
                            savePlaylist(outPlaylist, filename);
                        }
                    } else {
                        // 2.2) No playlist expanded.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // 1) Save playlist.
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; with nothing cached or no filename, the save ends with
                // ERROR_SAVING.
                final Playlist playlist = getCachedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand.
            }
        }
    }



    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Actual work methods.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist (final String filename,
    final long maxAgeInMillis) {
        // Reads the file through a fresh loader, kept in the field so a cancel can reach it, and
        // returns the playlist only when it is fresh enough.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the age.
                final long now = System.currentTimeMillis();
                loader.read(Audio279667_PlaylistManager.this, filename);
                // A cancelled or failed read writes no status here, so the status stays LOADING
                // and null is returned.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future counts as stale too. Example: a maxAge of one day
                    // (86,400,000 ms) and a file saved two days ago give an age of 172,800,000, so
                    // STALE is written and null returned; a maxAge of 0 skips this test and the
                    // playlist is returned as FRESH.
                    if ((maxAgeInMillis > 0) && (age < 0 || age > maxAgeInMillis)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Audio279667_PlaylistManager.this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported separately as NOT_FOUND.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioex) {
                ioex.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist (final Playlist playlist,
    final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // The loader field now holds this writer, and onDestroy leaves it running because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(Audio279667_PlaylistManager.this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    // Broadcast save operation.
                    final Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(saveIntent);
                } catch (final IOException ioex) {
                    ioex.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }



    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void writeStatus (final PlaylistStatus status) {
        // The field is set first so broadcastError can read it. commit writes synchronously, which
        // blocks this worker thread but means readStatus in another component sees the new value
        // once this returns.
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_METHOD_STATUS, status.name());
                editor.commit();
            }
        }
    }


    private void broadcastError (final String filename,
    final String playlistId) {
        // The error broadcast always carries the current status name; filename and playlist id are
        // added only when known.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
