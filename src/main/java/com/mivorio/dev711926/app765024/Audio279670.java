/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService to play it, and lets the user set tracks as system sounds or read their track
 * info. Loading, expanding and saving go to Audio279670_PlaylistManager by intent, and its
 * broadcasts return the result, which takeManagerPlaylist makes the local playlist and hands to
 * the service. Player broadcasts reach the controls through AudioServiceReceiver, but only while
 * isPlaylistActive finds that the service holds this screen's playlist. Shuffle and repeat modes
 * live in shared preferences and are pushed into both the local and the service playlists. Track
 * info starts with a progress dialog whose preparation launches a background lookup, and its
 * callbacks fill the dialog fields before the info dialog is shown.
 */
package com.mivorio.dev711926.app765024;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third audio screen: lists the tracks of its playlist, drives the bound {@link AudioService}
 * and shows the track-info dialog that its track-info callbacks fill.
 */
public final
class Audio279670 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Prefix for this screen's intent actions, extras and broadcast names; it also forms the
	 * package: URI sent to the write-settings screen.
	 */
	private static final String P = "com.mivorio.dev711926.app765024";
	/**
	 * Manager requests are MANAGER + ".action.X" and its answers MANAGER + ".broadcast.X", as
	 * loadPlaylist and PlaylistManagerReceiver use them.
	 */
	private static final String MANAGER = P + ".Audio279670.PlaylistManager";
	private static final String MANAGER_EXTRA = P + ".PlaylistManager.extra.";
	/**
	 * Prefix for the extras sent to SetRingtoneService and for the broadcasts SetRingtoneReceiver
	 * is registered for.
	 */
	private static final String RINGTONE_SERVICE = P + ".SetRingtoneService.";
	private static final String PLAYLIST_FILE = "Audio279670_playlist.json";
	private static final String EXPANDER_PATH = "Audio279670/playlist_765024_711926_279670";
	/**
	 * Sent as the manager's MAX_AGE_MILLISECS extra: one day, 86400000 ms; onCreate sends 0
	 * instead while track info is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this dialog is what starts a lookup, because onPrepareDialog calls
	 * startTrackInfoLookup for it.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups; the item id is the track position
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Groups 1 to 3 double as permission request codes, so onRequestPermissionsResult and
	 * toRingtoneType can tell which sound type was asked for.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Request code of the system write-settings screen, checked in onActivityResult; it stays
	 * apart from the codes 1 to 3 used for the storage permission.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Preferences shared with the other audio screens
	private static final String PREFS_NAME = P + ".AudioActivity";
	/**
	 * Values are the enum names of Playlist.ShuffleMode and RepeatMode, read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Instance state keys
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Holds the parcelable item whose info lookup was running when the screen was saved.
	 */
	private static final String STATE_GETTING_INFO = "GettingTrackInfo";
	private static final String STATE_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	/**
	 * Holds the genre, because the dialog's year slot is relabelled as genre in onCreateDialog.
	 */
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	/**
	 * Holds audioPath, shown in the description slot that is relabelled as the file.
	 */
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Whether the refresh progress must start once onCreateOptionsMenu creates the refresh item.
	 */
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	// Track-info dialog content, written by the track-info callbacks
	String title;
	String artist;
	String album;
	/**
	 * Shown in the year slot of the info view.
	 */
	String genre;
	String shoutcastInfo;
	String audioPath;
	/**
	 * True from the moment showTrackInfo fills the fields until the info dialog is closed; it
	 * decides whether onPrepareDialog fills the view and whether the scroll offset is saved.
	 */
	boolean infoReady;
	/**
	 * Only the single most recent URL whose metadata fetch failed; the listener writes it from its
	 * callback, which is why the field is volatile.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up; it is set before the progress dialog is shown, read when
	 * that dialog is prepared, and kept across recreation in the saved state.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running lookup, kept so that cancelling the progress dialog and onDestroy can cancel it.
	 */
	TrackInfoTask pendingInfoTask;
	private View trackInfoView;

	/**
	 * -1 means the label has not been looked up yet; onCreate fills it with the application's
	 * label resource for the share text.
	 */
	private int appLabelId = -1;
	/**
	 * Last text put in the track title; it is saved across recreation and compared with the
	 * no-track text when playback stops.
	 */
	private String statusText;
	/**
	 * The sound request (a context-menu group from 1 to 3) and its track position, carried through
	 * the settings and permission prompts; -1 means none is pending.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;
	private Toast toast;
	private int toolbarColor;
	/**
	 * Tints for the control icons, replaced by applyToolbarColors; inactiveColor is used for
	 * shuffle and repeat while their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Visibility the blinker applies on its next run.
	 */
	private boolean blinkOn;
	/**
	 * Created with the activity, so the runnables it receives run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();

	private AudioService service;
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection arrives.
	 */
	private boolean bindRequested;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The screen's own playlist; it can be swapped for the service's copy or a manager result, and
	 * it is the list that isPlaylistActive compares.
	 */
	private Playlist playlist;
	/**
	 * When false, the playlist is built from resources in onCreate, and loading, saving and
	 * refreshing are skipped.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Null until the menu is created, or when the refresh item was removed from it.
	 */
	private MenuItem refreshItem;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName aName, final IBinder aBinder) {
			// The binder must be a ServiceBinder whose serviceRef holds the service; any other
			// binder makes this cast throw.
			service = (AudioService) ((ServiceBinder<?>) aBinder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A player that is already paused starts with the time blinking, as a Paused broadcast
			// would.
			if (service.getState() == AudioService.PlayerState.Paused) {
				blinker.start();
			}
			if (playlist != null) {
				final Playlist servicePlaylist = service.getPlaylist();
				// A missing or empty service playlist takes this screen's; a different non-empty
				// one is left alone, so playback from elsewhere continues.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					service.setPlaylist(playlist);
					service.startDelay = 0;
					service.setStartPaused(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// the same playlist: use the service's copy
					playlist = servicePlaylist;
					service.startDelay = 0;
					service.setStartPaused(false);
					// The adapter switches to the service's copy so the rows show the service's
					// current track.
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			// The mode icons are drawn from the stored preferences once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName aName) {
			// Only the flag is cleared; the service field keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Toggles the current time on and off while paused */
	private final BlinkRunner blinker = new BlinkRunner(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				// Each run flips the view, so two runs make one blink; stopBlink forces it back to
				// visible.
				blinkOn = !blinkOn;
			}
		}
	});

	private final Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (service != null && seekBar != null) {
				// A position of -1 means no position yet and shows "0:00".
				final int position = service.getPosition();
				seekBar.setProgress(position);
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Reposts itself every second only while playing, so a pause or stop ends the loop
				// until updateSeekBar starts it again.
				if (service.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(final SeekBar aSeekBar, final int aProgress, final boolean aFromUser) {
			// Only drags by the user act. The service seeks only when it plays this playlist, but
			// the time label follows the drag either way.
			if (aFromUser && service != null) {
				if (isPlaylistActive()) {
					service.seekTo(aProgress);
				}
				setCurrentTime(TimeFormatter.format(aProgress));
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar aSeekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar aSeekBar) {
		}
	};

	/**
	 * Static entry points for the track-info callback classes, which change this screen's
	 * track-info state through them.
	 */
	static void showTrackInfoFor(final Audio279670 aActivity, final AudioItem aItem, final ShoutcastMetadata aMetadata) {
		aActivity.showTrackInfo(aItem, aMetadata);
	}

	static void clearPendingInfoTask(final Audio279670 aActivity) {
		aActivity.pendingInfoTask = null;
	}

	static void resetTrackInfoScroll(final Audio279670 aActivity) {
		aActivity.trackInfoScrollY = 0;
	}

	static void clearPendingInfoItem(final Audio279670 aActivity) {
		aActivity.pendingInfoItem = null;
	}

	// MivorioActivity hooks

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279670_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(final int aBackgroundColor, final int aTitleColor) {
		// -1 means no background color was found, so only the title color is applied.
		if (aBackgroundColor != -1) {
			toolbarColor = aBackgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(aTitleColor);
	}

	// Life cycle

	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setToolbarTitle(R.string.Audio279670_activity_title);

		// The controls come from a ViewStub; NO_ID lets the inflated layout keep its own id, and a
		// failed inflation hides the stub.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		// All six control buttons route to onClick, which tells them apart by id.
		for (final int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle, R.id.indicator_repeat}) {
			final View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getDefaultId(this);
		}

		// A recreated screen gets back the track-info fields, the status title and the refresh
		// flags.
		if (aSavedInstanceState != null) {
			infoReady = aSavedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = aSavedInstanceState.getString(STATE_BAD_HTML);
			pendingInfoItem = aSavedInstanceState.getParcelable(STATE_GETTING_INFO);
			title = aSavedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			album = aSavedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			artist = aSavedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			// The genre comes back from the year key, where onSaveInstanceState put it.
			genre = aSavedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			shoutcastInfo = aSavedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			audioPath = aSavedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = aSavedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = aSavedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = aSavedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = aSavedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = aSavedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		// With the manager idle, the playlist is loaded or built now; while it is loading or
		// expanding, its broadcast will bring the playlist, so only the flags and the progress are
		// set.
		if (!Audio279670_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio279670_track_types, R.array.Audio279670_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload at once when the track info is being restored
				loadPlaylist(infoReady || pendingInfoItem != null ? 0L : PLAYLIST_MAX_AGE_MILLIS);
			} else {
				// build the playlist straight from the resources
				playlist = withModes(newExpander().addTracks(this,
						R.array.Audio279670_track_files, R.array.Audio279670_track_titles,
						R.array.Audio279670_track_descriptions, R.array.Audio279670_track_types)).build();
				bindPlaylist();
			}
		} else {
			// A restored state already carries these flags, so they are computed only on a fresh
			// start.
			if (aSavedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio279670_track_types, R.array.Audio279670_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio279670_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The ad layout is handed to AdManager once the screen's views exist.
		AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// -1 makes applyToolbarColors take the title color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds once per start; the service arrives later in playerConnection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent(P + ".audio.action.START", null, this, AudioService.class);
			intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so starts and stops stay paired.
		if (serviceReceiver == null) {
			serviceReceiver = new AudioServiceReceiver();
			registerReceiver(serviceReceiver, newFilter(P + ".broadcast.",
					"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
		}
		if (setRingtoneReceiver == null) {
			setRingtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(setRingtoneReceiver, newFilter(RINGTONE_SERVICE, "RINGTONE_SET", "ERROR"));
		}
		if (playlistManagerReceiver == null) {
			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, newFilter(MANAGER + ".broadcast.",
					"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"));
		}
		// Looks the seek bar up again, since onStop cleared the field.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist can have changed in the manager while the screen was
		// stopped: an EXPANDED status expands again, and a SAVED one is reloaded with the one-day
		// limit.
		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio279670_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reloads only when it is too old
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list's scroll position and the playlist's state in this activity's
		// preferences.
		saveListState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so a
		// running job is not overlapped.
		if (playlistExpandable && !Audio279670_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// bindRequested also covers a bind whose connection has not arrived yet, so it is unbound
		// too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// With titleView and seekBar cleared, the next updateSeekBar looks them up again and takes
		// the title from the service.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running is cancelled so its result does not reach a destroyed screen.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;
		service = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle aOutState) {
		super.onSaveInstanceState(aOutState);
		// The item is saved only while a lookup runs; the text fields and infoReady are saved
		// every time so the dialogs can be filled again after recreation.
		if (pendingInfoItem != null) {
			aOutState.putParcelable(STATE_GETTING_INFO, pendingInfoItem);
		}
		aOutState.putString(STATE_BAD_HTML, lastBadHtml);
		aOutState.putBoolean(STATE_SHOWING_TRACK_INFO, infoReady);
		// The scroll offset is read from the live view only when the info dialog has content.
		if (infoReady && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				aOutState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		aOutState.putString(STATE_TRACK_INFO_TITLE, title);
		aOutState.putString(STATE_TRACK_INFO_ALBUM, album);
		aOutState.putString(STATE_TRACK_INFO_ARTIST, artist);
		aOutState.putString(STATE_TRACK_INFO_YEAR, genre);
		aOutState.putString(STATE_TRACK_INFO_SHOUTCAST, shoutcastInfo);
		aOutState.putString(STATE_TRACK_INFO_DESCRIPTION, audioPath);
		aOutState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		aOutState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		aOutState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		aOutState.putString(STATE_STATUS_TEXT, statusText);
	}

	// Controls

	@Override
	public void onClick(final View aView) {
		if (aView == null) {
			return;
		}
		final int id = aView.getId();
		// Play hands this screen's playlist to the service and starts at the playlist's current
		// index, or at 0 without a playlist.
		if (id == R.id.play) {
			if (service != null) {
				service.setPlaylist(playlist);
				service.startDelay = 0;
				final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra(P + ".extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (service != null) {
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			final boolean next = id == R.id.next;
			// When the service plays this playlist, skip and rewind go to the service; otherwise
			// only the local cursor moves, with MANUAL advance, and the list is redrawn.
			if (isPlaylistActive()) {
				startService(new Intent(next ? service.getSkipAction() : service.getRewindAction(),
						null, this, service.getClass()));
			} else if (playlist != null) {
				if (next) {
					playlist.next(Playlist.AdvanceMethod.MANUAL);
				} else {
					playlist.previous();
				}
				notifyAdapter();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final
	void onTrackSelected(final int aPosition) {
		// Negative positions are ignored, so no selection plays nothing.
		if (aPosition >= 0) {
			playTrack(aPosition);
		}
	}

	private void playTrack(final int aIndex) {
		if (playlist != null) {
			// The local cursor moves even when no service is bound yet.
			playlist.setCurrentIndex(aIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so a position it cannot serve plays nothing.
		final AudioItem item = adapter != null ? adapter.getItem(aIndex) : null;
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.startDelay = 0;
			service.setStartPaused(false);
			final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra(P + ".extra.TRACK_INDEX", aIndex);
			startService(intent);
			// the title follows from the service
			titleView = null;
			// Without a bound service the same play intent is used to bind; otherwise the seek bar
			// is refreshed for the new track.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSameAs this screen's; it gates seeking,
	 * skipping, the pause button and every AudioServiceReceiver broadcast.
	 */
	private boolean isPlaylistActive() {
		return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
	}

	private void notifyAdapter() {
		final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void updateSeekBar() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// While another playlist plays, the bar is disabled and keeps its last values.
		if (!isPlaylistActive()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		// A ready player sets the maximum, the position and both times, where -1 shows as "0:00";
		// a player that is not ready only zeroes the progress.
		if (service.isReady()) {
			final int duration = service.getDuration();
			seekBar.setMax(duration);
			// sets the title only if it has not been set yet
			if (titleView == null) {
				setTrackTitle(service.getNowPlayingText());
			}
			final int position = service.getPosition();
			seekBar.setProgress(position != -1 ? position : 0);
			setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			if (service.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(seekListener);
		// The pause button is shown only while the service is playing this playlist.
		updatePlayPauseButtons(service.isPlaying());
	}

	/**
	 * Zeroes the bar and the current time, as the Preparing and Stopped states need.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stops the blinker and shows the time again, in case the last toggle hid it.
	 */
	private void stopBlink() {
		if (currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(final boolean aPlaying) {
		// The pause button shows only while playing with this playlist active; otherwise the play
		// button shows.
		final boolean playing = aPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(final String aText) {
		// statusText is kept even when no title view exists, so it can be saved and restored.
		statusText = aText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(aText);
		}
	}

	private void setCurrentTime(final String aText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(aText);
		}
	}

	private void setTotalTime(final String aText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(aText);
		}
	}

	private void showToast(final String aMessage) {
		// One Toast is reused with new text; null or empty messages, as the options-menu mode
		// items pass, show nothing.
		if (aMessage != null && aMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(aMessage);
			toast.show();
		}
	}

	// Shuffle and repeat, kept in the preferences of all audio screens

	private SharedPreferences getModePreferences() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode makes valueOf
		// throw.
		return Playlist.ShuffleMode.valueOf(getModePreferences()
				.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getModePreferences()
				.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
	}

	private void setShuffleMode(final Playlist.ShuffleMode aMode, final String aToastText) {
		if (playlist != null) {
			playlist.shuffleMode = aMode;
			// Switching to SHUFFLE reshuffles; switching back only changes the mode and keeps the
			// current order.
			if (aMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = aMode;
			// The service's list is shuffled only if its order differs from the local one, so a
			// list that already has the new order is not shuffled a second time.
			if (aMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(aMode);
		// commit writes synchronously, so the other audio screens read the new mode at once.
		getModePreferences().edit().putString(PREF_PLAYLIST_MODE, aMode.name()).commit();
		showToast(aToastText);
	}

	private void setRepeatMode(final Playlist.RepeatMode aMode, final String aToastText) {
		if (service != null) {
			// The service and the local playlist both get the mode, because either may be the one
			// that plays.
			service.setRepeatMode(aMode);
		}
		if (playlist != null) {
			playlist.repeatMode = aMode;
		}
		updateRepeatIcon(aMode);
		getModePreferences().edit().putString(PREF_REPEAT_MODE, aMode.name()).commit();
		showToast(aToastText);
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode aMode) {
		final ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			// SHUFFLE only changes the tint; SEQUENTIAL also resets the drawable.
			if (aMode == Playlist.ShuffleMode.SHUFFLE) {
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			} else {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode aMode) {
		final ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			// ONE_TRACK gets the repeat-one drawable, and both repeating modes are tinted active.
			icon.setImageDrawable(getResources().getDrawable(aMode == Playlist.RepeatMode.ONE_TRACK
					? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
			icon.setColorFilter(aMode == Playlist.RepeatMode.ONE_TRACK || aMode == Playlist.RepeatMode.ALL_TRACKS
					? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyToolbarColors(final int aTitleColor) {
		final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		// A given title color is used first; otherwise the toolbar theme's title color, and with
		// no theme activeColor stays as it was.
		if (aTitleColor != -1) {
			activeColor = aTitleColor;
		} else if (themeId != 0) {
			activeColor = ThemeUtils.getTitleColor(ThemeUtils.resolveTheme(this, themeId));
		}
		// The inactive tint is a muted activeColor from the same theme, or activeColor itself when
		// there is no theme.
		inactiveColor = themeId != 0
				? ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, themeId), activeColor) : activeColor;
		for (final int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle, R.id.indicator_repeat}) {
			final ImageView image = (ImageView) findViewById(id);
			if (image != null) {
				// Shuffle and repeat get the inactive tint here; updateShuffleIcon and
				// updateRepeatIcon later apply their mode tints.
				image.setColorFilter(id == R.id.indicator_shuffle || id == R.id.indicator_repeat
						? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		for (final int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			final TextView text = (TextView) findViewById(id);
			if (text != null) {
				text.setTextColor(activeColor);
			}
		}
	}

	// Options menu

	@Override
	public boolean onCreateOptionsMenu(final Menu aMenu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, aMenu);
		final MenuItem shareItem = aMenu.findItem(R.id.share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		// The refresh item exists only for an expandable playlist; refreshItem keeps it for the
		// progress view.
		if (needRefreshAction) {
			refreshItem = aMenu.findItem(R.id.refresh);
			// starts the progress now if it was asked for before the item existed
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			aMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, aMenu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu aMenu) {
		// Each time the menu opens, the submenu items matching the stored modes are checked.
		final MenuItem shuffleItem = aMenu.findItem(R.id.shuffle_mode);
		final SubMenu shuffleMenu = shuffleItem != null ? shuffleItem.getSubMenu() : null;
		if (shuffleMenu != null) {
			final MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (modeItem != null) {
				modeItem.setChecked(true);
			}
		}
		final MenuItem repeatItem = aMenu.findItem(R.id.repeat_mode);
		final SubMenu repeatMenu = repeatItem != null ? repeatItem.getSubMenu() : null;
		if (repeatMenu != null) {
			final int modeId;
			switch (getRepeatMode()) {
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					modeId = R.id.repeat_mode_off;
					break;
			}
			final MenuItem modeItem = repeatMenu.findItem(modeId);
			if (modeItem != null) {
				modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(aMenu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem aItem) {
		boolean handled = true;
		final int id = aItem.getItemId();
		// goto_current_track always answers with the no-current-track toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.share) {
			String text = "";
			// With a ready player, the text is "listening to" the now-playing text, unless that is
			// empty or the no-track text, followed by the current item's sharable URI; otherwise
			// the local current item is described.
			if (service != null && service.isReady()) {
				final String nowPlaying = service.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem current = service.getCurrentItem();
				if (current != null && current.hasSharableUri()) {
					text += (text.length() > 0 ? " " : "") + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describe(playlist.getCurrentItem());
			}
			startActivity(newShareIntent(text));
		} else if (id == R.id.refresh) {
			// The list position is stored before the expansion replaces the playlist.
			saveListState();
			expandPlaylist();
		} else if (id == R.id.stop) {
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
			// The mode is set without a toast, and since handled becomes false the item also
			// reaches the superclass.
			setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
			// Repeat items act only when there is a playlist; otherwise they go to the superclass.
			if (playlist != null) {
				setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
						: id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled || super.onOptionsItemSelected(aItem);
	}

	/** @return an ACTION_SEND text intent; an empty text is replaced by the app's label */
	private Intent newShareIntent(final String aText) {
		// aText must not be null, since its length is read; an empty text becomes "listening to"
		// followed by the app's label.
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, aText.length() > 0
				? aText : getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)));
		return intent;
	}

	/** @return "listening to" the track's title (artist, album, year) and sharable URI, or its URI */
	private String describe(final AudioItem aItem) {
		// Example: title "Song", artist "A", album empty and year "1999" give "Song (A, 1999)",
		// then a space and the URI if it is sharable; an item without a title gives its URI, and a
		// null item an empty text, all wrapped in listening_to.
		String text = "";
		if (aItem != null) {
			text = aItem.title;
			if (text == null || text.length() == 0) {
				text = aItem.uri != null ? aItem.uri : "";
			} else {
				final StringBuilder details = new StringBuilder();
				for (final String detail : new String[] {aItem.artist, aItem.album, aItem.year}) {
					if (detail != null && detail.length() > 0) {
						details.append(details.length() > 0 ? ", " : "").append(detail);
					}
				}
				if (details.length() > 0) {
					text += " (" + details + ")";
				}
				if (aItem.hasSharableUri()) {
					text += " " + aItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	// Refresh progress in the options menu

	private void showRefreshAction() {
		// With the item present its action view is expanded and the deferred start is cleared.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// for when the item gets created
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also clears a deferred start, so a progress asked for before the menu existed does not
		// appear later.
		startProgressWhenReady = false;
	}

	// Context menu

	@Override
	public final
	void onTrackContextMenu(final ContextMenu aMenu, final int aPosition) {
		// Each item uses the track position as its id and the action as its group; an invalid
		// position gets no items.
		if (playlist != null && playlist.isValidIndex(aPosition)) {
			final AudioItem item = playlist.getItem(aPosition);
			if (item != null) {
				aMenu.setHeaderTitle(item.title);
				// Track info is offered only when the playlist has an item at the position.
				aMenu.add(CONTEXT_MENU_TRACK_INFO, aPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone choice is added only on devices with telephony.
			if (hasTelephony()) {
				aMenu.add(CONTEXT_MENU_RINGTONE, aPosition, 0, R.string.audio_context_menu_ringtone);
			}
			aMenu.add(CONTEXT_MENU_NOTIFICATION, aPosition, 0, R.string.audio_context_menu_notification_sound);
			aMenu.add(CONTEXT_MENU_ALARM, aPosition, 0, R.string.audio_context_menu_alarm_sound);
			aMenu.add(CONTEXT_MENU_SHARE, aPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {
		final int position = aItem.getItemId();
		// -1 is not a track position, so the item belongs to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(aItem);
		}
		switch (aItem.getGroupId()) {
			case CONTEXT_MENU_RINGTONE:
			case CONTEXT_MENU_NOTIFICATION:
			case CONTEXT_MENU_ALARM:
				// the request type is the group id
				if (canWriteSettings()) {
					requestStoragePermission(aItem.getGroupId(), position);
				} else {
					requestWriteSettings(aItem.getGroupId(), position);
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else if (playlist.getItem(position) == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					startActivity(newShareIntent(describe(playlist.getItem(position))));
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null && playlist.getItem(position) != null) {
					// Showing the progress dialog makes onPrepareDialog start the lookup for this
					// item.
					pendingInfoItem = playlist.getItem(position);
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
				break;
			default:
				return super.onContextItemSelected(aItem);
		}
		return true;
	}

	// Ringtone, notification and alarm sounds

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so the check passes.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void clearPendingRequest() {
		pendingRequest = -1;
		pendingPosition = -1;
	}

	private void showConfirmDialog(final String aMessage, final DialogInterface.OnClickListener aListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK and Cancel share one listener that tells them apart by aWhich; a dismissal with back
		// clears the pending request.
		builder.setMessage(aMessage)
				.setPositiveButton(android.R.string.ok, aListener)
				.setNegativeButton(android.R.string.cancel, aListener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface aDialog) {
						clearPendingRequest();
					}
				});
		builder.create().show();
	}

	/** Asks the user to let the app modify the system settings; the answer comes to onActivityResult */
	private void requestWriteSettings(final int aRequestType, final int aPosition) {
		// Stored so the request can continue in onActivityResult after the settings screen
		// returns.
		pendingRequest = aRequestType;
		pendingPosition = aPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface aDialog, final int aWhich) {
				if (aWhich == DialogInterface.BUTTON_POSITIVE) {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + P));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
				} else {
					clearPendingRequest();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
		// Only the grant is checked on return, not the result code; with it, the stored request
		// goes on to the storage step, and without it the request is dropped.
		if (aRequestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingRequest, pendingPosition);
				}
			} else {
				clearPendingRequest();
			}
		}
		super.onActivityResult(aRequestCode, aResultCode, aData);
	}

	private void requestStoragePermission(final int aRequestType, final int aPosition) {
		pendingRequest = aRequestType;
		pendingPosition = aPosition;
		// Without WRITE_EXTERNAL_STORAGE the sound type is used as the request code and read back
		// in onRequestPermissionsResult; with it, the sound is set at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explains first
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface aDialog, final int aWhich) {
						if (aWhich == DialogInterface.BUTTON_POSITIVE) {
							// pendingRequest holds aRequestType here, so the code is the same as
							// on the direct path.
							ActivityCompat.requestPermissions(Audio279670.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
						} else {
							clearPendingRequest();
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, aRequestType);
			}
		} else {
			setSystemSound(aPosition, toRingtoneType(aRequestType));
			clearPendingRequest();
		}
	}

	@Override
	public void onRequestPermissionsResult(final int aRequestCode, final String[] aPermissions,
			final int[] aGrantResults) {
		// Codes 1 to 3 are this screen's sound requests; the sound is set only if the first result
		// is a grant, and the pending request is cleared either way.
		switch (aRequestCode) {
			case CONTEXT_MENU_RINGTONE:
			case CONTEXT_MENU_NOTIFICATION:
			case CONTEXT_MENU_ALARM:
				if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPosition, toRingtoneType(aRequestCode));
				}
				break;
			default:
				super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);
				break;
		}
		clearPendingRequest();
	}

	private static int toRingtoneType(final int aRequestType) {
		// Any code other than RINGTONE or NOTIFICATION maps to TYPE_ALARM.
		switch (aRequestType) {
			case CONTEXT_MENU_RINGTONE:
				return RingtoneManager.TYPE_RINGTONE;
			case CONTEXT_MENU_NOTIFICATION:
				return RingtoneManager.TYPE_NOTIFICATION;
			default:
				return RingtoneManager.TYPE_ALARM;
		}
	}

	private String getRingtoneTypeName(final int aRingtoneType) {
		// Only the three sound types have names; any other type throws.
		switch (aRingtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
		}
	}

	/** Hands the track to SetRingtoneService as the sound of the given RingtoneManager type */
	private void setSystemSound(final int aPosition, final int aRingtoneType) {
		// Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
		// and telephony for a ringtone; each failure shows its own toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			final AudioItem item = playlist.isValidIndex(aPosition) ? playlist.getItem(aPosition) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (item.source.isLiveStream()) {
				// live streams can't be used as ringtones
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && aRingtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				// The service receives the item, the playlist folder and the RingtoneManager type;
				// its answers go to SetRingtoneReceiver.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(RINGTONE_SERVICE + "AUDIO_ITEM", item);
				intent.putExtra(RINGTONE_SERVICE + "AUDIO_FOLDER", playlist.folder);
				intent.putExtra(RINGTONE_SERVICE + "RINGTONE_TYPE", aRingtoneType);
				startService(intent);
			}
		}
	}

	// Track info dialogs

	@Override
	protected Dialog onCreateDialog(final int aId) {
		switch (aId) {
			case DIALOG_TRACK_INFO_PROGRESS: {
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress cancels the running lookup and forgets the item; with no
				// task running the dialog is left as it is.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface aDialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progress;
			}
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView for onPrepareDialog, showInfoLine and the
				// scroll saving.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// this screen's closures fill the year and description slots with the genre and the file
				((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.heading_genre);
				((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.heading_file);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface aDialog, final int aWhich) {
								// Closing with OK or cancel clears infoReady, so the content is
								// neither refilled nor saved as showing.
								infoReady = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface aDialog) {
								infoReady = false;
							}
						})
						.create();
			default:
				return super.onCreateDialog(aId);
		}
	}

	@Override
	protected void onPrepareDialog(final int aId, final Dialog aDialog) {
		super.onPrepareDialog(aId, aDialog);
		if (aId == DIALOG_TRACK_INFO) {
			// The view is filled only once showTrackInfo has set the fields; an empty title shows
			// the no-title text.
			if (infoReady && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
				}
				showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
				showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, album);
				showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, genre);
				showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcastInfo);
				// The saved scroll is applied only when the description line shows, and it is
				// posted so that it runs after layout.
				if (showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, audioPath)) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (aId == DIALOG_TRACK_INFO_PROGRESS) {
			// Each preparation of the progress dialog starts a lookup for pendingInfoItem.
			startTrackInfoLookup(pendingInfoItem);
		}
	}

	/**
	 * Shows or hides one heading/line/text group of the track-info view.
	 * @return true if the text is shown
	 */
	private boolean showInfoLine(final int aHeadingId, final int aLineId, final int aTextId, final String aText) {
		// A null or empty text hides the heading, the line and the text; a missing text view
		// returns false without touching its text.
		final boolean shown = aText != null && aText.length() > 0;
		final int visibility = shown ? View.VISIBLE : View.GONE;
		for (final int id : new int[] {aHeadingId, aLineId}) {
			final View view = trackInfoView.findViewById(id);
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
		final TextView textView = (TextView) trackInfoView.findViewById(aTextId);
		if (textView == null) {
			return false;
		}
		if (shown) {
			textView.setText(aText);
		}
		textView.setVisibility(visibility);
		return shown;
	}

	/** Starts the lookup that ends in the track-info dialog (or the closure's error toast) */
	private void startTrackInfoLookup(final AudioItem aItem) {
		// A null item posts the failure runnable, which removes the progress and shows a toast.
		if (aItem == null) {
			handler.post(new Audio279670TrackInfoFailure(this));
		} else if (aItem.source.isLiveStream()) {
			// Live streams fetch Shoutcast metadata from their URI.
			if (isNewHtml(aItem.uri)) {
				final MetadataFetchTask task = new MetadataFetchTask(new Audio279670MetadataListener(this, aItem));
				pendingInfoTask = task;
				task.execute(new String[] {aItem.uri});
			} else {
				// doesn't ask again at a URL known to give a bad page
				showTrackInfo(aItem, ShoutcastMetadata.empty());
			}
		} else {
			// Other tracks share one listener; assets are read from the APK's assets and
			// everything else is fetched by URI.
			final Audio279670TrackInfoListener listener = new Audio279670TrackInfoListener(this, aItem);
			if (aItem.isAsset()) {
				final TrackInfoAssetTask task = new TrackInfoAssetTask(listener);
				pendingInfoTask = task;
				try {
					final String folder = playlist != null ? playlist.folder : null;
					// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with a playlist
					// but no folder the bare URI is used, and without a playlist the item's path.
					final String path = folder != null && !"".equals(folder) ? folder + "/" + aItem.uri : playlist != null ? aItem.uri : aItem.path;
					task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
				} catch (final IOException ioEx) {
					ioEx.printStackTrace();
					// the task did not start
					pendingInfoTask = null;
					pendingInfoItem = null;
					// Posts Audio279670BasicTrackInfo for the item in place of the file lookup.
					handler.post(new Audio279670BasicTrackInfo(this, aItem));
				}
			} else {
				final TrackInfoNetworkTask task = new TrackInfoNetworkTask(listener);
				pendingInfoTask = task;
				task.execute(new String[] {aItem.uri});
			}
		}
	}

	private boolean isNewHtml(final String aUrl) {
		// A null URL counts as already bad; only the single last failed URL is skipped.
		return aUrl != null && !aUrl.equals(lastBadHtml);
	}

	/** Shows the track info of a live stream with its Shoutcast status, if any */
	private void showTrackInfo(final AudioItem aItem, final ShoutcastMetadata aMetadata) {
		// The lookup has ended, so the pending state is cleared before the dialog work is posted
		// to handler.
		pendingInfoTask = null;
		pendingInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				// The shared empty metadata, compared by identity, means no status: the title is
				// the item's own and the Shoutcast text is empty.
				if (aMetadata != null && aMetadata != ShoutcastMetadata.empty()) {
					final String endl = System.getProperty("line.separator");
					// Example: item title "Radio" and song title "Song" give "Radio", two line
					// separators, then "Song".
					title = aMetadata.getSongTitle().length() > 0
							? aItem.title + endl + endl + aMetadata.getSongTitle() : aItem.title;
					// A non-zero status reads as online, followed by the listeners, peak, maximum
					// and bitrate, one per line.
					shoutcastInfo = getString(aMetadata.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
							+ getString(R.string.metadata_current_listeners,
									aMetadata.currentListeners, aMetadata.uniqueListeners) + endl
							+ getString(R.string.metadata_peak_listeners, aMetadata.peakListeners) + endl
							+ getString(R.string.metadata_max_listeners, aMetadata.maxListeners) + endl
							+ getString(R.string.metadata_bitrate, aMetadata.bitrate);
				} else {
					title = aItem.title;
					shoutcastInfo = "";
				}
				// Streams have no artist, album or genre; the file slot shows the item's path.
				artist = "";
				album = "";
				genre = "";
				audioPath = aItem.path;
				// New content starts at the top of the scroll view.
				trackInfoScrollY = 0;
				infoReady = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	// Playlist

	private Playlist.PlaylistExpander newExpander() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = EXPANDER_PATH;
		return expander;
	}

	/**
	 * Sets automatic updates, the stored modes and this class as owner, and returns the same
	 * expander for chaining.
	 */
	private Playlist.PlaylistExpander withModes(final Playlist.PlaylistExpander aExpander) {
		aExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		aExpander.shuffleMode = getShuffleMode();
		aExpander.repeatMode = getRepeatMode();
		aExpander.ownerClass = getClass().getName();
		return aExpander;
	}

	private void bindPlaylist() {
		if (recyclerView != null) {
			// The adapter is made once, with this screen as its listeners and its own row layout;
			// later playlists only replace its data.
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio279670));
			} else {
				adapter.setPlaylist(playlist);
			}
			if (layoutManager != null) {
				// Scrolls to the row saveListState stored, or to the top.
				layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// First fully visible row; NO_POSITION, when no row is fully visible, stores 0.
			final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			final SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putInt("listIndex", position != RecyclerView.NO_POSITION ? position : 0);
			if (playlist != null) {
				// getPreferences is private to this activity, so these keys stay apart from the
				// shared mode preferences.
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	private void loadPlaylist(final long aMaxAgeMillis) {
		// The manager loads the file unless it is older than aMaxAgeMillis and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Audio279670_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", aMaxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		final Intent intent = new Intent(MANAGER + ".action.EXPAND", null,
				getApplicationContext(), Audio279670_PlaylistManager.class);
		// A fresh playlist with the current modes is handed to the manager before the request; the
		// resource arrays name the tracks to expand.
		Audio279670_PlaylistManager.setCurrentPlaylist(withModes(newExpander()).build());
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio279670_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio279670_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio279670_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio279670_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// The expanded list is saved to the same file that loadPlaylist reads.
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist() {
		final Intent intent = new Intent(MANAGER + ".action.SAVE", null, this, Audio279670_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// The playlist to save is handed over through setCurrentPlaylist before the request is
		// sent.
		Audio279670_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Takes the manager's new playlist with the current modes and hands it to the service.
	 * @return false if the manager has none
	 */
	private boolean takeManagerPlaylist() {
		// Computed before playlist is replaced: the service had no playlist, or held the old local
		// one.
		final boolean serviceHadIt = service != null
				&& (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
		final Playlist newPlaylist = Audio279670_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist == null) {
			return false;
		}
		// The stored modes replace whatever the loaded playlist carried.
		newPlaylist.repeatMode = getRepeatMode();
		newPlaylist.shuffleMode = getShuffleMode();
		playlist = newPlaylist;
		syncServicePlaylist(newPlaylist);
		bindPlaylist();
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
		// A service that had no playlist or the old one gets the new playlist here as well.
		if (serviceHadIt) {
			service.setPlaylist(playlist);
			service.startDelay = 0;
		}
		return true;
	}

	/** Hands a newly loaded playlist to the service, keeping the service's current track where it can */
	private void syncServicePlaylist(final Playlist aLoaded) {
		if (service == null || aLoaded == null) {
			return;
		}
		final Playlist servicePlaylist = service.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			// Called from takeManagerPlaylist, playlist already equals aLoaded here; a service
			// list that is neither identical nor the same list is left alone.
			if (!servicePlaylist.isIdenticalTo(playlist)) {
				if (!servicePlaylist.isSameAs(aLoaded)) {
					return;
				}
				// Keeps the service's track: its own index is used if it still points at the
				// playing item; else the item is searched in the loaded list, first as an item,
				// then by URI. Example: index -1 with the playing item at 5 in the loaded list
				// gives 5.
				int position = servicePlaylist.getCurrentIndex();
				if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), service.getCurrentItem())) {
					final AudioItem serviceItem = service.getCurrentItem();
					position = -1;
					if (serviceItem != null) {
						position = aLoaded.indexOf(serviceItem);
						if (position == -1) {
							position = aLoaded.indexOfUri(serviceItem.uri);
						}
					}
				}
				// An index that is not valid in the loaded list leaves its current index as it is.
				if (aLoaded.isValidIndex(position)) {
					aLoaded.setCurrentIndex(position);
				}
			}
			// The player state is copied even when the two lists are identical.
			aLoaded.playerState = service.getState();
		}
		service.setPlaylist(aLoaded);
		service.startDelay = 0;
	}

	// Receivers

	private static IntentFilter newFilter(final String aPrefix, final String... aActions) {
		// Each name becomes prefix plus action, so newFilter(RINGTONE_SERVICE, "ERROR") matches
		// RINGTONE_SERVICE + "ERROR"; the default category is added as well.
		final IntentFilter filter = new IntentFilter();
		for (final String action : aActions) {
			filter.addAction(aPrefix + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Follows the player, for this screen's playlist only */
	private final
	class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context aContext, final Intent aIntent) {
			final String action = aIntent.getAction();
			// Broadcasts about another playlist are dropped, so this screen's controls follow only
			// its own playback.
			if (!isPlaylistActive()) {
				return;
			}
			if ((P + ".broadcast.STATE_CHANGED").equals(action)) {
				// The STATE extra is a PlayerState name; a missing or unknown name makes valueOf
				// throw.
				switch (AudioService.PlayerState.valueOf(aIntent.getStringExtra(P + ".extra.STATE"))) {
					// Preparing shows the new title and the pause button, stops the blinking and
					// zeroes the bar.
					case Preparing:
						setTrackTitle(service.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						resetSeekBar();
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused blinks the time; Stopped zeroes the bar and stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						blinker.start();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						// clears the title unless it already shows the no-track text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the rows show the current state.
				notifyAdapter();
			} else if ((P + ".broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					final int position = aIntent.getIntExtra(P + ".extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ((P + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String nowPlaying = aIntent.getStringExtra(P + ".extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track text; a text that arrives while stopped clears
				// the title instead, unless the title already shows no-track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (service.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// stopped: clears the title
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ((P + ".broadcast.ERROR").equals(action)) {
				final String message = aIntent.getStringExtra(P + ".extra.ERROR_MESSAGE");
				// An error message takes the title's place.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** SetRingtoneService's answers: no message for now */
	private static final
	class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context aContext, final Intent aIntent) {
		}
	}

	private final
	class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context aContext, final Intent aIntent) {
			final String action = aIntent.getAction();
			if ((MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action)) {
				// A loaded playlist is saved again and the player view refreshed, and a paused
				// player starts blinking again.
				if (takeManagerPlaylist()) {
					savePlaylist();
					updateSeekBar();
					if (isPlaylistActive() && service.getState() == AudioService.PlayerState.Paused) {
						blinker.start();
					}
				}
			} else if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// the saved playlist did not load: expand a new one
				expandPlaylist();
			} else if ((MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// After an expansion the result is taken and the progress ends; saving was already
				// asked for with SAVE_AFTER_EXPANDING.
				takeManagerPlaylist();
				hideRefreshAction();
			} else if ((MANAGER + ".broadcast.ERROR").equals(action)) {
				final String status = aIntent.getStringExtra(MANAGER_EXTRA + "STATUS");
				// Only an expanding error ends the progress; the status extra is a PlaylistStatus
				// name.
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
					hideRefreshAction();
				}
			}
		}
	}
}
