/*
 * Runs playlist loading, expansion and saving as queued intents on a background worker, and
 * publishes the latest playlist through a static field that getCurrentPlaylist returns. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so static
 * helpers such as isLoadingOrExpanding can answer from any ContextWrapper. Results go out as
 * broadcasts in the default category, carrying the file name, playlist id or status name.
 * Expanding and saving act on whatever playlist an earlier load, expansion or setCurrentPlaylist
 * left in that field. A cancel intent is caught in onStartCommand on the main thread, which marks
 * the active loader and expander cancelled and stops the service.
 */
package com.mivorio.dev711926.app765024;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev711926.app765024.Playlist.PlaylistExpander;
import com.mivorio.dev711926.app765024.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279669_PlaylistManager extends IntentService {
	public static final String  BROADCAST_PLAYLIST_LOADED         = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String  BROADCAST_PLAYLIST_NOT_LOADED     = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String  BROADCAST_PLAYLIST_SAVED          = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String  BROADCAST_PLAYLIST_EXPANDED       = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String  BROADCAST_ERROR                   = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.ERROR";

	public static final String  ACTION_LOAD                       = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.action.LOAD";
	public static final String  ACTION_EXPAND                     = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.action.EXPAND";
	public static final String  ACTION_SAVE                       = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.action.SAVE";
	public static final String  ACTION_CANCEL                     = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.action.CANCEL";

	public static final String  EXTRA_STATUS                      = "com.mivorio.dev711926.app765024.PlaylistManager.extra.STATUS";

	public static final String  EXTRA_PLAYLIST_ID                 = "com.mivorio.dev711926.app765024.PlaylistManager.extra.PLAYLIST_ID";
	public static final String  EXTRA_FILES_RES_ID                = "com.mivorio.dev711926.app765024.PlaylistManager.extra.FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID               = "com.mivorio.dev711926.app765024.PlaylistManager.extra.TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID         = "com.mivorio.dev711926.app765024.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID          = "com.mivorio.dev711926.app765024.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String  EXTRA_SAVE_AFTER_EXPANDING        = "com.mivorio.dev711926.app765024.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String  EXTRA_MAX_AGE_MILLISECS           = "com.mivorio.dev711926.app765024.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String  EXTRA_FILENAME                    = "com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME";

	private static final String PREFS_PLAYLISTMANAGER             = "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager";
	private static final String PREFS_KEY_STATUS                  = "STATUS";

	/**
	 * Shared by every instance of the service: a successful load or expand and setCurrentPlaylist
	 * write it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist     currentPlaylist                  = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; nothing clears it, so once set it stays set for this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts report its name and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recently created loader and expander are kept in fields so that onStartCommand and
	 * onDestroy can cancel work in progress from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Audio279669_PlaylistManager() {
		super("Audio279669_PlaylistManager");
	}

	static
	Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist at aPath only if the read neither failed nor was cancelled and the file
	 * is young enough; otherwise it returns null. Status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, and is left unchanged when the loader reports cancelled or failed. Example:
	 * with the one-day limit of 86400000 ms and a file stamped 172800000 ms ago, the age exceeds
	 * the limit, so the status is STALE and the result is null.
	 */
	private
	Playlist loadPlaylist(final String        aPath,
						  final long          aMaxAgeMilliseconds) {
		PlaylistLoader lLoader;
		Playlist result;

		// The field lets a cancel from the main thread reach this loader, and the local keeps the
		// checks below on this same instance.
		lLoader = loader = new PlaylistLoader();
		result = null;
		if (lLoader != null) {
			try {
				// Taken before reading, so the time the read takes does not add to the file's age.
				long lNow = System.currentTimeMillis();
				loader.read(this, aPath);
				if (!lLoader.isCancelled() && !lLoader.isFailed()) {
					// a non-positive max age accepts a file of any age
					long age = lNow - lLoader.timestamp;
					// A negative age, from a timestamp later than now, counts as stale.
					if ((aMaxAgeMilliseconds <= 0)
							|| ((age >= 0) && (age <= aMaxAgeMilliseconds))) {
						result = lLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that setStatus persisted, so any component can query it without a service
	 * instance, and returns UNKNOWN when none is stored. The stored text must be a PlaylistStatus
	 * constant name, or valueOf throws IllegalArgumentException.
	 */
	static
	PlaylistStatus getStatus(final ContextWrapper wrapper) {
		SharedPreferences p;
		PlaylistStatus result;

		result = PlaylistStatus.UNKNOWN;
		if ((p = wrapper.getSharedPreferences(PREFS_PLAYLISTMANAGER, MODE_PRIVATE))
			!= null) {
			if (p.contains(PREFS_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(p
										.getString(PREFS_KEY_STATUS,
												   PlaylistStatus.UNKNOWN
													   .name()));
			}
		}
		return result;
	}

	static
	void setCurrentPlaylist(final Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Writes aPlaylist to aPath and, on success, broadcasts BROADCAST_PLAYLIST_SAVED with the
	 * path. A null playlist, a null or empty path or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the path.
	 */
	private
	void savePlaylist(final Playlist    aPlaylist,
					  final String      aPath) {
		PlaylistLoader  lLoader;
		IOException     lError;

		if ((aPlaylist != null)
			&& (aPath != null)
			&& !"".equals(aPath)) {
			setStatus(PlaylistStatus.SAVING);

			lLoader = loader = new PlaylistLoader(aPlaylist);
			if (lLoader == null) {
				return;
			}
			lError = null;
			try {
				lLoader.write(this, aPath);
			} catch (IOException e) {
				lError = e;
				e.printStackTrace();
			}

			if (lError == null) {
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, aPath);
				sendBroadcast(i);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aPath, null);
	}

	/**
	 * Updates the in-memory status and persists its name with commit, which writes synchronously,
	 * so a getStatus call from another component sees the new value straight away.
	 */
	private
	void setStatus(final PlaylistStatus aStatus) {
		SharedPreferences	lPrefs;
		SharedPreferences.Editor    lEditor;

		status = aStatus;
		if ((lPrefs = getSharedPreferences(PREFS_PLAYLISTMANAGER, MODE_PRIVATE))
			!= null) {
			if ((lEditor = lPrefs.edit()) != null) {
				lEditor.putString(PREFS_KEY_STATUS, aStatus
											.name());
				lEditor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failure status first; the file name and
	 * playlist id are added only when non-null.
	 */
	private
	void broadcastError(final String aFileName,
						final String aPlaylistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (aFileName != null) {
			i.putExtra(EXTRA_FILENAME, aFileName);
		}
		if (aPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		sendBroadcast(i);
	}

	/**
	 * These helpers read the persisted status, so they work from outside the service; while
	 * nothing is stored the status is UNKNOWN and each helper returns false.
	 */
	static
	boolean isExpanding(final ContextWrapper wrapper) {
		return (PlaylistStatus.EXPANDING == getStatus(wrapper));
	}

	static
	boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus lStatus;

		lStatus = getStatus(wrapper);
		return ((lStatus == PlaylistStatus.LOADING)
				|| (lStatus == PlaylistStatus.EXPANDING));
	}

	static
	boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus lStatus;

		lStatus = getStatus(wrapper);
		return ((lStatus == PlaylistStatus.SAVING)
				|| (lStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public
	void onCreate() {
		super.onCreate();
	}

	/**
	 * While status is SAVING the loader is not cancelled; otherwise a running or saving loader is
	 * marked cancelled, and a pending or running expander is cancelled in every case.
	 */
	@Override
	public
	void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isSaving()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; each action sets an
	 * in-progress status first so that the static query helpers see it.
	 */
	@Override
	protected
	void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			Playlist        lPlaylist;
			String          lFileName;
			long            maxAgeMilliseconds;

			lFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a playlist older than one day is rejected as stale.
			maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
													 DateUtils.DAY_IN_MILLIS);
			if ((lFileName != null)
					&& !"".equals(lFileName)) {
				lPlaylist = loadPlaylist(lFileName, maxAgeMilliseconds);
				// A cancel request, whether through the flag or a cancelled loader or expander,
				// overrides the load result and is reported as an error.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(lFileName, null);
				} else {
					if (lPlaylist != null) {
						if (lPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = lPlaylist;
							i.putExtra(EXTRA_FILENAME, lFileName);
							sendBroadcast(i);
						}
					} else {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader failed without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, lFileName);
						sendBroadcast(i);
					}
				}
			} else {
				// A null or empty file name is reported as a load error without reading anything.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(lFileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist              lOriginal;
			Playlist					lExpanded;
			Resources                   r;
			String                      lPlaylistId;
			int                         lFilesResId, lTitlesResId,
										lDescriptionsResId, lTrackTypesResId;
			String[]                    files, titles, descriptions,
										trackTypes;
			String                      lFileName;
			boolean                     save = false;

			// Takes a snapshot so a later change to the shared field does not affect this
			// expansion; with no current playlist, the outer else reports ERROR_EXPANDING.
			if ((lOriginal = currentPlaylist) != null) {
				lPlaylistId = lOriginal.id;
				// A missing resource id defaults to 0, which names no resource, so getStringArray
				// would throw Resources.NotFoundException.
				lFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				lTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				lDescriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				lTrackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				lFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is honoured only for a non-empty name; a missing name passes this test,
				// but savePlaylist then rejects it as ERROR_SAVING.
				if (!"".equals(lFileName)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
												  false);
				}

				lExpanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lOriginal.id);
				} else if (lOriginal != null) {
					r = getResources();
					if (r != null) {
						// Kept in the field so that onStartCommand can cancel the expansion while
						// it runs.
						if ((expander = new PlaylistExpander(lOriginal.id,
															  lOriginal.title))
								!= null) {
							files = r.getStringArray(lFilesResId);
							titles = r.getStringArray(lTitlesResId);
							descriptions =
									r.getStringArray(lDescriptionsResId);
							trackTypes =
									r.getStringArray(lTrackTypesResId);
							expander.creator = lOriginal.creator;
							expander.info = lOriginal.info;
							expander.annotation = lOriginal.annotation;
							expander.image = lOriginal.image;
							lExpanded = expander
										.expand(files,
													  titles,
													  descriptions,
													  trackTypes)
										.build();
						}
					}
				}

				// A cancel that arrives during expand is checked before success, so a cancelled
				// expansion is never published.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lPlaylistId);
				} else if (lExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (lExpanded != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The field is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = lExpanded;
						i.putExtra(EXTRA_PLAYLIST_ID, lExpanded.id);
						sendBroadcast(i);
					}
					if (save) {
						// Runs after the expanded broadcast and moves the status from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(lExpanded, lFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, lPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}


		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String lFileName;

			lFileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, lFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel takes effect while an earlier intent is still being handled on the worker thread.
	 */
	@Override
	public
	int onStartCommand(final Intent intent,
					   final int flags,
					   final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Because the flag is never cleared, every later load or expand handled by this
				// instance reports as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
