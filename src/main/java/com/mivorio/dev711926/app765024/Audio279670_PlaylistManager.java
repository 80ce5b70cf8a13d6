package com.mivorio.dev711926.app765024;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mivorio.dev711926.app765024.Playlist.PlaylistExpander;
import com.mivorio.dev711926.app765024.Playlist.PlaylistLoader;
import com.mivorio.dev711926.app765024.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist requests on a worker thread:
 * <ul>
 * <li>{@link #ACTION_LOAD}
 * - loads a playlist from a file.</li>
 * <li>{@link #ACTION_EXPAND}
 * - expands the {@link #currentPlaylist} using string-array resources.</li>
 * <li>{@link #ACTION_SAVE}
 * - saves the current playlist to a file.</li>
 * <li>{@link #ACTION_CANCEL}
 * - cancels any of the previous operations that may currently be running.</li>
 * </ul>
 *
 * If the age of a loaded playlist is negative or longer than the requested maximum age,
 * the playlist is considered <em>stale</em> and is not used.
 *
 * The current status is persisted in {@link SharedPreferences}.
 *
 * Sends notifications using broadcast intents:
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}
 * - a playlist has been saved to a file. Data comprises
 * {@link #EXTRA_FILENAME the playlist's filename}.</li>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}
 * - a playlist has been loaded from a file. Data comprises
 * {@link #EXTRA_FILENAME the playlist's filename}.</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}
 * - a playlist has been expanded. Data comprises
 * {@link #EXTRA_PLAYLIST_ID the playlist ID}.</li>
 * <li>{@link #BROADCAST_ERROR}
 * - an operation failed or was cancelled.
 * Data comprises {@link #EXTRA_STATUS a status value} and, if applicable,
 * {@link #EXTRA_FILENAME playlist file name} and /or {@link #EXTRA_PLAYLIST_ID playlist ID}.</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}
 * - the requested playlist could not be loaded.
 * Data comprises {@link #EXTRA_STATUS a status value} and {@link #EXTRA_FILENAME playlist file name}.</li>
 * </ul>
 */
public class Audio279670_PlaylistManager extends IntentService {
    /** Main action -- load a playlist from a file */
    private static final String ACTION_LOAD =
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.action.LOAD";

    /** Main action -- expand an existing {@link Playlist} */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.action.EXPAND";

    /** Main action -- Save a playlist to a file */
    private static final String ACTION_SAVE =
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.action.SAVE";

    /** Main action -- Cancel any load, expand or save operation that may be running */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.action.CANCEL";


    /** Extra - playlist filename */
    static final String EXTRA_FILENAME = "com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME";

    /** Extra for <em>broadcast intents</em> - status code */
    static final String EXTRA_STATUS = "com.mivorio.dev711926.app765024.PlaylistManager.extra.STATUS";

    /** Extra for <em>broadcast intents</em> - playlist ID */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra for <em>action expand playlist</em> - file labels */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for <em>action expand playlist</em> - tracks titles */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for <em>action expand playlist</em> - tracks descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for <em>action expand playlist</em> -track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711926.app765024.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra for <em>action expand playlist</em> - save playlist after expanding flag */ 
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711926.app765024.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra for <em>action load playlist</em> - time in milliseconds after which a playlist will be considered <em>stale</em> */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711926.app765024.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Broadcast sent after an {@link #ACTION_LOAD} succeeded */
    static final String BROADCAST_PLAYLIST_LOADED = 
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast sent after an {@link #ACTION_LOAD} produced no playlist */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast sent after an {@link #ACTION_EXPAND} succeeded */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast sent after a playlist was saved */
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast sent to inform other components that an operation failed or was cancelled */
    static final String BROADCAST_ERROR = 
        "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager.broadcast.ERROR";

    /** Name of the preferences file */
    private final static String PREFS_NAME = "com.mivorio.dev711926.app765024.Audio279670.PlaylistManager";

    /** Current persisted status */
    private final static String STATUS_KEY = "STATUS";
    
    /** Default time in milliseconds after which a playlist is considered <em>stale</em>:
     * 24 hours in milliseconds
     */
    static final long DEFAULT_PLAYLIST_MAX_AGE = 1000L * 60L * 60L * 24L;

    /** The current playlist; {@link #ACTION_EXPAND} fails if it is null */
    private static Playlist currentPlaylist = null;

    /** Current worker thread status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Loads or saves a playlist */
    private volatile PlaylistLoader loader;

    /** Expands a playlist */
    private volatile PlaylistExpander expander;

    /** Set when an {@link #ACTION_CANCEL} is received */
    private volatile boolean cancelled;

    /** @return The current playlist, may be null if there is none */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist is shared with other components in the process and outlives any
        // one service instance.
        return currentPlaylist;
    }

    /**
     * Called by {@link #onHandleIntent(Intent)}
     * 
     * If the playlist does not load, is stale, or the playlist loader was aborted or
     * interrupted, returns <code>null</code>.
     * 
     * @param maxAgeInMSecs Maximum age in milliseconds of the playlist file; 
     * values of zero or less disable the staleness check
     * @return The playlist that was loaded, or <code>null</code> if none was
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMSecs) {
        // Published to the volatile field before reading so that onStartCommand and onDestroy,
        // running on the main thread, can cancel this read.
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                final long beforeLoadTime = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled or failed read returns null without touching status, so status stays
                // at whatever the caller set, LOADING for ACTION_LOAD.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from before the read, so read time does not count. With
                    // maxAgeInMSecs 86,400,000 (24 h) and a timestamp 25 h old, age is 90,000,000,
                    // so the playlist is STALE. A timestamp later than beforeLoadTime gives a
                    // negative age, which is also STALE. A max age of zero or less skips both
                    // checks.
                    final long playlistAge = beforeLoadTime - loader.timestamp;
                    if ( maxAgeInMSecs > 0L && (playlistAge < 0 || playlistAge > maxAgeInMSecs) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted manager status from {@link SharedPreferences}
     * @param context Context to access shared-preferences
     * @return The persisted status, or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Reads only the persisted value, so it works without the service running. It holds
        // whatever setStatus last wrote and can still read LOADING or EXPANDING after the worker
        // has stopped.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant, so renaming a constant breaks values already persisted.
            value = prefs.contains(STATUS_KEY) ? 
                    PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) :
                        PlaylistStatus.UNKNOWN;
        }
        return value;
    }

    /** Sets the current playlist to use */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
        currentPlaylist = playlist;
    }

    /**
     * Is a worker thread expanding?
     *
     * @param context Context to access shared-preferences
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks status of a worker thread
     * 
     * @param context Context to access shared-preferences
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is it saving or expanding?
     * 
     * @param context Context to access shared-preferences
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is given to IntentService for its worker thread.
     */
    public Audio279670_PlaylistManager() {
        super("Audio279670_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Aborts a running loader (unless a save is in progress) and a running expander.
     */
    @Override
    public void onDestroy() {
        // A running save is left to finish unless status has moved on from SAVING.
        if ( status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isSaving()) ) {
            loader.state = LoaderState.CANCELLED;
        }
        if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is validated, so a missing name still moves status from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.
                        getStringExtra(EXTRA_FILENAME);
                final long maxAgeMSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

                if (!TextUtils.isEmpty(playlistFilename) 
                        ) {
                    // try to load the playlist
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMSecs);

                    // loadPlaylist also returns null when cancelled. This check reports a
                    // cancellation as CANCELLED_LOADING via BROADCAST_ERROR rather than as
                    // PLAYLIST_NOT_LOADED.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()) ) {
                        if (playlist != null) { // Success!
                            if (playlist != null) {
                                // notify receivers that a new playlist has been loaded
                                final Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending so receivers calling
                                // getCurrentPlaylist() see the new playlist.
                                currentPlaylist = playlist;
                                bcIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                sendBroadcast(bcIntent);
                            }
                        } else { // Stale, not found or load failed
                            // notify receivers that the playlist could not be loaded
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. A
                            // read that failed without an exception leaves LOADING here.
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(bcIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFilename, null);
                    }

                } else {

                    // A null or empty filename is reported as ERROR_LOADING without attempting a
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // The current playlist must not be null

                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a setCurrentPlaylist() from elsewhere during
                // expansion does not change which playlist is expanded.
                final Playlist workingPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (workingPlaylist != null) {

                    final String workingPlaylistID = workingPlaylist.id;
                    // All four extras must name string-array resources. The default 0 is not a
                    // valid resource ID, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Default to NOT saving the playlist after expanding
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts. No expander exists yet for
                    // onStartCommand to cancel, so only this flag stops it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, workingPlaylist.id);
                    } else if (workingPlaylist != null) {

                        final Resources appResources = this.getResources();
                        if ( appResources != null ) {
                            // Published to the volatile field so onStartCommand and onDestroy can
                            // cancel it while expand() runs.
                            expander = new PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
                            if ( expander != null ) {
                                // Populate the expanded playlist version:
                                final String[] files = appResources
                                        .getStringArray(filesResId);
                                final String[] titles = appResources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = appResources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = appResources
                                        .getStringArray(trackTypesResId);
                                // Metadata is carried over unchanged from the working playlist
                                // into the expanded version.
                                expander.creator = workingPlaylist.creator;
                                expander.info = workingPlaylist.info;
                                expander.annotation = workingPlaylist.annotation;
                                expander.image = workingPlaylist.image;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result so that a cancel arriving mid-expansion wins even
                    // if build() still returned a playlist.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, workingPlaylistID);

                    } else if (expandedPlaylist != null) { // Success! i.e. The playlist expansion was not aborted and did not error out
                            
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            // notify receivers that the playlist has been expanded
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success and before the broadcast, as for a load.
                            currentPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            sendBroadcast(bcIntent);
                        }

                        // Runs after the EXPANDED broadcast, so status moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, workingPlaylistID);
                    }

                } else {
                    // No current playlist: the error broadcast carries neither filename nor
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String saveFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing required; processed in onStartCommand() below
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as each intent arrives, while onHandleIntent handles
        // intents one at a time on the worker. Cancelling here takes effect during a running load
        // or expand instead of waiting behind it in the queue.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                // Once set, this flag is never cleared in this instance. Any load or expand
                // handled afterwards by the same instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for the worker; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by {@link #onHandleIntent(Intent)} only
     * 
     * @param playlist -- The playlist to save
     * @param fileName -- Name of the file to save to; if <code>null</code> or empty,
     * an error status is set and an error broadcast is sent
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = true;

        // Playlist and filename are both required. On any miss, success stays false and the error
        // path below runs.
        if ( playlist == null || fileName == null || "".equals(fileName) ) {
            success = false;
        } else {

            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so cancels from onStartCommand or
            // onDestroy now target this write.
            loader = new PlaylistLoader(playlist);

            if ( loader != null ) {
                try {
                    loader.write(this, fileName);
                    
                } catch (final IOException ioEx) {
                    ioEx.printStackTrace();
                    success = false;
                }

                if ( success ) {
                    // notify receivers that the playlist has been saved
                    setStatus(PlaylistStatus.SAVED);
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(bcIntent);
                }
            }
        }

        // Reached both for invalid input and for a failed write.
        if ( !success ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Stores the status in this instance and persists it in {@link SharedPreferences}.
     * @param status State to be persisted
     */
    private void setStatus(final PlaylistStatus status) {
        // Volatile field also read by onDestroy on the main thread.
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so a following getStatus() from another component
                // sees this value. This method runs on the worker, so the blocking write is
                // acceptable there.
                editor.commit();
            }
        }
    }

    /** 
     * Send an error status notification
     * 
     * @param filename Playlist file name, may be <code>null</code>
     * @param playlistId Playlist ID, may be <code>null</code>
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so callers must call setStatus before this.
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcIntent);
    }
}
