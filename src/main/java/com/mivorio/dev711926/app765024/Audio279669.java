/*
 * Runs an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService, which does the actual playback. Broadcast receivers keep the seek bar,
 * time labels, play/pause buttons and title in step with the service. An expandable playlist goes
 * through Audio279669_PlaylistManager, which loads, expands and saves it and replies with
 * broadcasts; each reply replaces the playlist field and hands the new list to the service.
 * Shuffle and repeat modes are kept in shared preferences and pushed into both the local and the
 * service playlist. Context menu entries set a track as a system sound after permission checks,
 * share it, cache it or show its info.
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
import android.os.AsyncTask;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio279669 extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
      PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean DEBUG = true;
    /**
     * Static, so one helper is shared by every instance of this activity. It is used only by
     * isParentReachable to check whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means no label id has been chosen yet. onCreate replaces it with AppInfo.getDefaultId,
     * and the share paths use it for fallback text when no track text is available.
     */
    int appLabelId = -1;
    /**
     * Holds the last text given to setTrackTitle, even when the title view was not found. It is
     * saved under "StatusText" and restored in onCreate, so the title survives recreation. The
     * Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * pendingRequestCode and pendingPosition remember which sound request (1 ringtone, 2
     * notification, 3 alarm) and which row a permission round trip is for. A value of -1 means
     * nothing is pending. They are set before any dialog or permission request and reset to -1
     * once the request completes or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick successive mode changes replace the shown
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start from this fixed value and are overwritten by applyToolbarColors, which
     * onCreate calls with -1 before anything is drawn. primaryColor tints the play controls and
     * text; indicatorColor tints the shuffle and repeat icons when they are off.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound becomes true only when the connection arrives. bindRequested is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context menu entries onTrackContextMenu adds and which
     * actions onContextItemSelected carries out. shareInMenu decides whether the share item stays
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the seek bar, and
     * reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; the rest of the activity
            // calls the service directly through this field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If playback is paused when the screen returns, the current-time label starts
            // blinking, just as a live Paused broadcast would make it blink.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Reconciles the two playlists. If the service has no playlist or an empty one, it
            // gets ours. If the service's list has the same content, the activity adopts the
            // service's instance, so both sides share one current index and state, and the adapter
            // is pointed at it. Otherwise the service keeps playing its own list.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio279669.this.playlist);
                    audioService.startDelay = 0;
                    audioService.setStartPaused(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startDelay = 0;
                    audioService.setStartPaused(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // When refreshOnConnect is set, the first track starts as soon as the service is
                // available. The flag is then cleared, so this happens once per request.
                if (refreshOnConnect) {
                    playTrack(0);
                    refreshOnConnect = false;
                }
            }
            // The indicator icons are redrawn from the stored preference modes, not from the
            // service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy, so code that
        // checks audioService for null still sees the old instance.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service. Once connected, switchTo selects this screen's own cache
     * data file, so its download records are kept apart from other screens'.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("Audio279669_cache.dat");
        }

        // cacheStore is dropped with the connection so nothing keeps using a store that belongs to
        // a gone service.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio279669.CacheSyncTask cacheSyncTask;
    /**
     * Each run flips the current-time label between visible and invisible, giving the blinking
     * display used while paused. Every handler that stops the blinker also forces the label back
     * to VISIBLE, so it never stays hidden.
     */
    private BlinkRunner blinkController = new BlinkRunner(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each run, so consecutive ticks alternate: VISIBLE is
                // applied when blinkOn was true, then INVISIBLE on the next tick.
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. showTrackInfo and the dialog fallbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Stays -1 when the default display cannot be obtained; otherwise onCreate stores the display
     * rotation.
     */
    private int rotation = -1;
    /**
     * Vertical scroll offset of the track-info dialog. It is read from the dialog's scroll view
     * when state is saved and reapplied after layout in onPrepareDialog; showTrackInfo resets it
     * to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These strings are the field values onPrepareDialog shows in dialog 2. Empty or null values
     * hide the matching heading, rule and text. All of them are saved and restored with the
     * instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is non-null from the moment dialog 3 is requested
     * until showTrackInfo, a failure or a cancel clears it. onCreate loads a fresh playlist (max
     * age 0) while it is set.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * A URI equal to this value makes isNewHtml return false, and dialog 3 then shows empty stream
     * metadata instead of starting a network fetch. Declared volatile so a write from any thread
     * is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio279669_PlaylistManager must
     * expand. It decides whether onStop, onRestart and onCreate go through the manager's save,
     * load and expand actions.
     */
    private boolean playlistExpandable;
    private boolean refreshOnConnect;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh action once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the item
     * and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. Both its OK button and its cancel listener clear it, and it is
     * saved so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Polls the service once a second while it is playing and moves the seek bar and current-time
     * label. The runnable reposts itself only while isPlaying() is true and the seekBar field is
     * non-null, so it stops on pause or stop and after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is known. In that case the label
                    // shows "0:00" instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279669_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A backgroundColor of -1 means no swatch background, and the controls keep their current
     * color. primaryColor is passed on as is; applyToolbarColors treats -1 as "use the toolbar
     * theme's title color".
     */
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentHelper.canReachParent(this, "material");
    }

    /**
     * Order matters here: the controls stub is inflated before their buttons are looked up, the
     * saved state is restored before the playlist source is chosen, and colors are applied last,
     * once all tinted views exist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279669_activity_title);
        // The stub is inflated with View.NO_ID as the inflated id, so the inflated layout keeps
        // the id from its own XML instead of taking the stub's id. If inflation yields no view,
        // the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility repeatedly; the other buttons only need a click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only row contents change,
        // which happens on every notifyDataSetChanged here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getDefaultId(this);
        }
        // These keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html". A restored title is pushed straight to the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Automatic playback on connect is off for a normal start; only code that later sets this
        // flag turns it on.
        refreshOnConnect = false;
        // If the manager is already loading or expanding, no new request is sent. On a fresh start
        // the expandable flag is computed here; after recreation the saved value is kept. The
        // refresh spinner is shown only while an expansion is running.
        if (Audio279669_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio279669_track_types, R.array.Audio279669_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio279669_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Otherwise the source is chosen. An expandable playlist is loaded through the
            // manager, and its broadcast later fills the playlist field. A fixed playlist is built
            // synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio279669_track_types, R.array.Audio279669_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The argument is sent as the max-age extra. It is 0 when the info dialog is
                // showing or pending, and DateUtils.DAY_IN_MILLIS (86,400,000 ms) in all other
                // cases.
                loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Builds the playlist directly from the files, titles, descriptions and types
                // arrays, taking its shuffle and repeat modes from preferences, then attaches it
                // to the list at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio279669/playlist_765024_711926_279669";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio279669_track_files, R.array.Audio279669_track_titles, R.array.Audio279669_track_descriptions, R.array.Audio279669_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = this.getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylist();
            }
        }
        // Hardware volume keys on this screen adjust the music stream, even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the title color from the toolbar theme until a swatch
        // color arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Each step is guarded so repeated onStart calls neither bind twice nor register a receiver
     * twice. onStop undoes every one of them, so a register here always has a matching unregister
     * there.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the service's START action and player type 0;
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            Intent startIntent = new Intent("com.mivorio.dev711926.app765024.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711926.app765024.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Listens for the manager's outcomes: loaded, not loaded, saved, expanded and error.
            // PlaylistManagerReceiver decides what each one does.
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Looks up the seek bar again, because onStop cleared the field.
        updateSeekBar();
    }

    /**
     * On return from the stopped state, an expandable playlist is synced with the manager's last
     * status. EXPANDED re-runs the expansion; SAVED reloads the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio279669_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, so two writes do not
     * overlap. Then it tears down in the reverse order of onStart.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio279669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes the next updateSeekBar look the views up again and refill the title
        // from the service. Clearing seekBar also makes progressUpdater stop rescheduling itself.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Play and pause send intents to the service. Previous and next act on the service only while
     * it plays this screen's playlist; otherwise they just move the local index and redraw the
     * rows.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent goes out, so the service
                    // starts the intended list at the current index (0 when there is no playlist).
                    audioService.setPlaylist(playlist);
                    audioService.startDelay = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev711926.app765024.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMethod.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the shuffle icon toggles between SEQUENTIAL and SHUFFLE and toasts the
                // new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Repeat items count as handled only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion starts, so bindPlaylist can
                // restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text comes from the service while it is ready: its now-playing text, skipping
            // the no_track placeholder, plus the item's URI if it may be shared. Without a ready
            // service it comes from the local current item. If the text is still empty, the app
            // label is used.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isReady()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText
                          .equals(
                                getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasSharableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                          AppInfo.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Formats an item as "title (artist, album, year) uri", omitting the missing parts, and wraps
     * the result in the listening_to string. For example, title "Song", artist "A", no album and
     * year "2000" give "Song (A, 2000)". Without a title, the URI alone is used and no sharable
     * check is made.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            titleText = audioItem.title;
            if (titleText == null || titleText.length() <= 0) {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    titleText = audioItem.uri;
                } else {
                    titleText = "";
                }
            } else {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearName = audioItem.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;
                // The bracket is added only when at least one of the three fields is present, and
                // the fields are joined with ", " in a fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artistName;
                        if (hasAlbum) {
                            titleText += ", " + albumName;
                        }
                        if (hasYear) {
                            titleText += ", " + yearName;
                        }
                    } else if (hasAlbum) {
                        titleText += albumName;
                        if (hasYear) {
                            titleText += ", " + yearName;
                        }
                    } else if (hasYear) {
                        titleText += yearName;
                    }
                    titleText += ")";
                }
                if (audioItem.hasSharableUri()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The text is stored even when the view cannot be found, so it can still be saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. When the service is
     * ready, it sets the range to the track duration, fills both time labels and starts
     * progressUpdater if playback is running. A new change listener is attached on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the title view has been
                    // cleared, which onStop and playTrack both do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                          boolean fromUser) {
                        // Only drags by the user seek the service, and only while it plays this
                        // playlist. The label follows the thumb either way, while programmatic
                        // setProgress calls are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause is shown, and play hidden, only when the service is playing and is playing this
     * playlist. For example, if the service plays some other list, the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaylistActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored. A non-empty message reuses the one Toast created on
     * first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each context menu item carries the track position as its item id and the action as its group
     * id. Unknown groups or a position of -1 fall through to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // Set ringtone
                    if (ringtoneEnabled) {
                        // Setting a system sound takes two gates. Without the write-settings
                        // right, the user is first sent to the system settings page; with it, the
                        // storage permission step follows.
                        if (canWriteSettings()) {
                            saveSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = nowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                          AppInfo.getLabel(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                      Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                  R.string.error_no_playlist,
                                  Toast.LENGTH_LONG)
                                  .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (!audioItem.source.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are cached. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts the service. Group
                        // 11 passes true for the third argument and sets AUTOPLAY, and group 12
                        // passes false for both.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                      "com.mivorio.dev711926.app765024.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                      AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                      "com.mivorio.dev711926.app765024.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                      AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing; any other row is ignored.
                        boolean audioServiceActive =
                              isPlaylistActive() && playlist.isCurrentIndex(position);
                        if (audioServiceActive) {
                            audioService.startDelay = 0;
                            audioService.setStartPaused(false);
                            Intent serviceIntent = new Intent(
                                  audioService.getPauseAction(), null,
                                  this,
                                  audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean audioServiceActive =
                              isPlaylistActive() && playlist.isCurrentIndex(position);
                        if (audioServiceActive) {
                            audioService.startDelay = 0;
                            audioService.setStartPaused(false);
                            Intent serviceIntent = new Intent(
                                  audioService.getStopAction(), null,
                                  this,
                                  audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // For the playing row, the service also seeks to 0. In both cases the stored
                // progress for the item's key becomes 0 when the cache service is bound. The rows
                // are redrawn only if something was actually reset.
                case 18: { // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean audioServiceActive =
                              isPlaylistActive() && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (audioServiceActive) {
                            audioService.startDelay = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deleting goes to the bound cache service if there is one;
                                // otherwise a DELETE intent carries the URI to the service.
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                      "com.mivorio.dev711926.app765024.AudioCache.action.DELETE", null,
                                      this.getApplicationContext(),
                                      AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist's current index, then looks up the item through the adapter; nothing is
     * sent unless both the item and the service exist. If the service is not yet bound, binding
     * again lets onServiceConnected refresh the seek bar; otherwise the refresh happens here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index)
              : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startDelay = 0;
            audioService.setStartPaused(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
            startIntent.putExtra("com.mivorio.dev711926.app765024.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Cleared so the next updateSeekBar fills the title with the new track's now-playing
            // text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate. The scroll offset is read from the dialog only
        // while it is showing; otherwise the last stored value is saved.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration-change teardown and cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the per-row menu, using the same group ids that onContextItemSelected switches on and
     * the row position as the item id. The info entry is added only for a real item, and ringtone
     * only on devices with a phone radio.
     */
    @Override
    public void onTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current index are written on every pause, so
        // bindPlaylist can restore them later.
        saveListState();
        retaining = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        // A running info task is cancelled so it does not deliver to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE. A device reporting PHONE_TYPE_NONE gets false, which hides the ringtone
     * entry and blocks ringtone requests.
     */
    private boolean hasCellular() {
        final TelephonyManager telephonyManager =
              (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
              telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite only exists on API 23 and later; earlier versions grant the right
     * at install, so they return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives. Dismissing the dialog runs the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
          DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request before showing the dialog. OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult resumes from there. Cancel or back
     * clears the pending request.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingPosition = position;
        showConfirmDialog(
              getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.mivorio.dev711926.app765024"));
                              startActivityForResult(intent, 50);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingRequestCode = -1;
                              pendingPosition = -1;
                              break;
                      }
                  }
              }, new DialogInterface.OnCancelListener() {
                  public void onCancel(final DialogInterface dialog) {
                      pendingRequestCode = -1;
                      pendingPosition = -1;
                  }
              });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings page the right is checked again. If granted and a request is
        // still pending, flow continues to the storage-permission step; if not, the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    saveSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request type (1, 2 or 3) is also used as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound type to set. When the permission is already
     * held, the sound is set at once and the pending state cleared.
     */
    private void saveSoundWithPermission(final int requestType, final int position) {
        pendingRequestCode = requestType;
        pendingPosition = position;
        if ((ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED)) {
            // When the system says a rationale is due, the user sees an explanation first. Its OK
            // button issues the permission request using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                      getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {
                          public void onClick(final DialogInterface dialog, final int which) {
                              switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      ActivityCompat.requestPermissions(
                                            Audio279669.this,
                                            new
                                                  String[] {
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingRequestCode = -1;
                                      pendingPosition = -1;
                                      break;
                              }
                          }
                      }, new DialogInterface.OnCancelListener() {
                          public void onCancel(final DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingPosition = -1;
                          }
                      });
            } else {
                ActivityCompat.requestPermissions(this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    public void onRequestPermissionsResult(int requestCode,
          String[] permissions,
          int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types and reuse
        // pendingPosition. A denial does nothing, and the pending state is cleared for every
        // request code afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0]
                      == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0]
                      == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0]
                      == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio for ringtones. Each failure shows its own toast. On success, the
     * item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setSystemSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLiveStream()) {
                        if (hasCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent
                                  .putExtra("com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this,
                                  R.string.unable_to_set_ringtone_on_wifi,
                                  Toast.LENGTH_LONG)
                                  .show();
                        }
                    } else {
                        Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG)
                              .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                      .show();
            }
        } else {
            Toast.makeText(this,
                  getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. Every
     * caller here passes one of those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                      "Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    // Options

    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share item becomes a permanent action with its icon, or is removed. The refresh item
        // is kept for showRefreshAction only when needRefreshAction is set, and a spinner
        // requested before the menu existed starts here.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Checks the submenu entries that match the current stored modes, each time the menu is
        // about to be shown, so they stay accurate after icon taps change the modes.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem modeItem = shuffleSubMenu.findItem(shuffleMode
                      == Playlist.ShuffleMode.SEQUENTIAL ?
                      R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final int modeId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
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
                final MenuItem modeItem = repeatSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL restores the plain icon in the muted indicator color. SHUFFLE keeps the current
     * drawable and only tints it with primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView =
              (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(
                          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The preference value wins whenever preferences are available, because getString returns the
     * SEQUENTIAL default when the key is missing. The playlist, the service and SEQUENTIAL are
     * consulted only when no preferences object exists. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs =
              getSharedPreferences("com.mivorio.dev711926.app765024.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode =
                  Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local playlist and shuffles it when switching on. The service's
     * playlist gets the same mode, but is reshuffled only when there is no local list or its order
     * differs from the freshly shuffled local one. The mode is then committed to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        final SharedPreferences prefs =
              getSharedPreferences("com.mivorio.dev711926.app765024.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the next getShuffleMode read already sees the
                // new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the muted color, ONE_TRACK shows the repeat-one icon in
     * primaryColor, and ALL_TRACKS shows the plain icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon
                          .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                          getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon
                          .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same lookup rule as getShuffleMode, under the key "REPEAT_MODE" with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs =
              getSharedPreferences("com.mivorio.dev711926.app765024.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode =
                  Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * The service is told first, then the local playlist, so both follow the same mode before the
     * icon and preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        final SharedPreferences prefs =
              getSharedPreferences("com.mivorio.dev711926.app765024.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * With -1, primaryColor comes from the title color of the toolbar theme, or keeps its current
     * value when the theme attribute is missing; any other value is used directly. indicatorColor
     * is a muted version of primaryColor when the theme is available, otherwise equal to it. Both
     * colors then tint the controls.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            final int actionBarStyleId =
                  ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (actionBarStyleId != 0) {
                primaryColor = ThemeUtils.getTitleColor(
                      ThemeUtils.resolveTheme(this, actionBarStyleId));
            }
        } else {
            primaryColor = swatchColor;
        }
        indicatorColor = primaryColor;
        final int actionBarStyleId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (actionBarStyleId != 0) {
            indicatorColor =
                  ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, actionBarStyleId), primaryColor);
        }
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(primaryColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    // Receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev711926.app765024.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a different playlist instance, the new list replaces it
        // only if the two have the same content; otherwise the method returns and the service
        // keeps its own list. For a matching list, the new playlist's current index is set to
        // wherever the service's current item sits in it, and the service's player state is copied
        // over.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list first by
                    // identity, then by URI. For example, an item at index 4 that moved to index 2
                    // after expansion is found at 2.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(currentIndex),
                          audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startDelay = 0;
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with the stored modes, sync
     * it to the service and rebind the list. LOADED also saves the list, refreshes the seek bar
     * and resumes the blinker. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist field is replaced, because afterwards the
                // comparison would be made against the new list.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode pendingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode pendingShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279669_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    newPlaylist.repeatMode = pendingRepeatMode;
                    newPlaylist.shuffleMode = pendingShuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the list back with the preference modes
                    // just applied to it.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startDelay = 0;
                    }
                    updateSeekBar();
                    // The blinker is restarted for a paused service, because a reload can arrive
                    // while paused and no Paused broadcast will follow.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode pendingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode pendingShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279669_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    newPlaylist.repeatMode = pendingRepeatMode;
                    newPlaylist.shuffleMode = pendingShuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startDelay = 0;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name, because valueOf
                // throws for any other string.
                String status = intent.getStringExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The service counts as active for this screen only when its playlist has the same content as
     * the activity's; a null service or playlist gives false.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist
              .isSameAs(audioService.getPlaylist()));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All broadcasts are ignored unless the service is playing this screen's playlist, so
         * another screen's playback never changes these controls.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlaylistActive();
            if (isCurrentPlaylist) {
                if ("com.mivorio.dev711926.app765024.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlayerState constant name; valueOf throws for
                    // anything else, including null.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and label to zero, shows play, stops the blinker
                        // with the label visible, and blanks the title unless it already shows the
                        // no_track placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                  !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        }
                        // updateSeekBar restarts progressUpdater, which had stopped rescheduling
                        // itself while playback was paused.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Preparing already counts as playing for the buttons, and the new track's
                        // title and a zeroed position are shown before any audio starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so the list's current-track
                    // display matches the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev711926.app765024.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev711926.app765024.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev711926.app765024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. A non-empty text that
                    // arrives while the service is stopped blanks the title instead, unless the
                    // title already shows the placeholder.
                    String title = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                              statusText != null &&
                              !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev711926.app765024.broadcast.TRACK_CHANGED".equals(action)
                      && "com.mivorio.dev711926.app765024.broadcast.ERROR".equals(action)) {
                    // An error with a message replaces the title text; one without a message
                    // leaves the title unchanged.
                    final String errorMsg = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    // Dialogs

    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its view is inflated once and kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its children. Dialog 3 is the progress
        // dialog shown during a fetch; cancelling it stops the task, clears the pending item and
        // removes the dialog, so the next request builds a fresh one.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                      .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              showingTrackInfo = false;
                          }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                      })
                      .create();
                break;
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section's heading, rule and text appear only when the value is non-empty;
     * the title falls back to the track_has_no_title string. For dialog 3, the fetch that fills
     * those values is started.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView =
                              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // scrolling earlier would be clamped by a view that has no height yet.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream fetches stream metadata over the network unless its URI equals
                // lastBadHtml, in which case the dialog opens at once with empty metadata. Other
                // items read file tags from an asset or over the network.
                if (audioItem.source.isLiveStream()) {
                    // Shoutcast
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Audio279669MetadataListener metadataListener = new Audio279669MetadataListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    Audio279669TrackInfoListener fileListener = new Audio279669TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Local file
                        TrackInfoAssetTask assetTask = new TrackInfoAssetTask(fileListener);
                        infoTask = assetTask;
                        try {
                            // The item's URI is used when a playlist exists and its path
                            // otherwise. A non-empty playlist folder is prefixed, so folder
                            // "tracks" and URI "a.mp3" open the asset "tracks/a.mp3".
                            String audioUri = playlist != null ? audioItem.uri : audioItem.path;
                            String assetPath;
                            if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                                assetPath = audioUri;
                            } else {
                                assetPath =
                                      playlist.folder + "/" + audioUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio279669BasicTrackInfo(this, audioItem));
                            }
                        }
                    } else {
                        // Online file
                        TrackInfoNetworkTask networkTask = new TrackInfoNetworkTask(fileListener);
                        infoTask = networkTask;
                        networkTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, a failure runnable is posted
                // instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio279669TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Package-visible static entry points that act on a given activity instance; showTrackInfoFor
     * forwards to the private showTrackInfo, and the others reset one field each.
     */
    static void showTrackInfoFor(Audio279669 activity, AudioItem audioItem, ShoutcastMetadata shoutcastMetadata) {
        activity.showTrackInfo(audioItem, shoutcastMetadata);
    }

    static void clearPendingInfoTask(Audio279669 activity) {
        activity.infoTask = null;
    }

    static void resetTrackInfoScroll(Audio279669 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingInfoItem(Audio279669 activity) {
        activity.trackInfoItem = null;
    }

    /**
     * Clears the task and pending item at once, then does the dialog work through the handler: it
     * removes the progress dialog, fills the fields and shows dialog 2. Artist, album and year are
     * always blanked, and the scroll offset starts at 0.
     */
    private void showTrackInfo(final AudioItem audioItem,
          final ShoutcastMetadata shoutcastMetadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // The metadata is compared by reference with ShoutcastMetadata.empty(). A song
                    // title, when present, goes under the item title after a blank line, and the
                    // status line reads online when status is non-zero.
                    if (shoutcastMetadata != null &&
                          shoutcastMetadata != ShoutcastMetadata.empty()) {
                        if (shoutcastMetadata.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + newline + newline +
                                  shoutcastMetadata.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        trackShoutcast = ((shoutcastMetadata.status != 0) ?
                              getString(R.string.metadata_status_online) :
                              getString(
                                    R.string.metadata_status_offline))
                              + newline + getString(
                              R.string.metadata_current_listeners,
                              shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + newline +
                              getString(R.string.metadata_peak_listeners,
                                    shoutcastMetadata.peakListeners) + newline +
                              getString(R.string.metadata_max_listeners,
                                    shoutcastMetadata.maxListeners) + newline +
                              getString(R.string.metadata_bitrate,
                                    shoutcastMetadata.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String sourceURL) {
        // Returns true for a non-null URI that differs from lastBadHtml; a null URI always returns
        // false.
        return sourceURL != null && !sourceURL.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age. The result
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillies) {
        final Intent intent =
              new Intent("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.action.LOAD",
                    null, this,
                    Audio279669_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME",
              "Audio279669_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillies);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so the
     * RecyclerView keeps its adapter. It then scrolls to the row index saved by saveListState (0
     * if none). With refreshOnConnect, it starts track 0 when the service is stopped, or paused on
     * a different list.
     */
    private void bindPlaylist() {
        if (recyclerView != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter == null) {
                playlistAdapter = new PlaylistAdapter(this,
                      this, this,
                      this.playlist, R.layout.audio_list_row_audio279669);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshOnConnect && playlist != null && audioService != null) {
                boolean serviceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatchesPlaylist)) {
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }

    /**
     * The manager's current playlist is first seeded with an empty list that carries the path,
     * modes and owner. The resource array ids then go out with the intent, and the manager is
     * asked to save after expanding. The spinner stays until an EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
              "com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.action.EXPAND", null,
              getApplicationContext(),
              Audio279669_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio279669/playlist_765024_711926_279669";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio279669_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279669_track_files);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279669_track_titles);
        intent.putExtra(
              "com.mivorio.dev711926.app765024.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio279669_track_descriptions);
        intent.putExtra(
              "com.mivorio.dev711926.app765024.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio279669_track_types);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME",
              "Audio279669_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        final Intent intent =
              new Intent("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager.action.SAVE",
                    null, this,
                    Audio279669_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME",
              "Audio279669_playlist.json");
        // The manager saves whatever playlist it holds as current, so it must be set before the
        // SAVE intent goes out.
        Audio279669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is fully visible, together
            // with the player state and current index, in this activity's own preferences.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored, so only a real row starts playback.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. Completed entries stay
     * completed only if cache usage is allowed and the file still exists. Queued downloadable,
     * non-live items are downloaded when downloads are allowed. PLAYING or STREAMING marks are
     * reset to STOPPED on every item except the service's current one.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio279669 activity;

        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWifi = ConnectivityUtils.isCacheUsageAllowed();
                boolean isOnline = ConnectivityUtils.isDownloadAllowed();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                          activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // When the service plays another list, currentItem is
                            // AudioItem.empty(), and isCurrentPlaylist stays false, so no row gets
                            // a playing, streaming or paused status in that case.
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    boolean keep = isWifi;
                                    if (keep) {
                                        if (activity.audioCacheService != null && uri != null
                                              && uri.length() > 0) {
                                            String fullPath = activity.audioCacheService.getFilePath(uri);
                                            File file = new File(fullPath);
                                            keep = file.exists();
                                        } else {
                                            keep = false;
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheState = cacheItem.status;
                                if (isOnline && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLiveStream()) {
                                            activity.audioCacheService
                                                  .download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheStatus.PLAYING ||
                                      cacheState == CacheItem.CacheStatus.STREAMING) {
                                    if (!(activity.audioService != null && isCurrentPlaylist &&
                                          isCurrentItem)) {
                                        activity.audioCacheService
                                              .setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of the active playlist gets STREAMING or PLAYING
                            // while the service plays, and PAUSED while it is paused; a stopped
                            // service leaves the status unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                              .setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService
                                              .setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                          .setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completed-file check runs, and no playback
                    // status is changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    boolean keep = isWifi;
                                    if (keep) {
                                        if (activity.audioCacheService != null && uri != null
                                              && uri.length() > 0) {
                                            String fullPath = activity.audioCacheService.getFilePath(uri);
                                            File file = new File(fullPath);
                                            keep = file.exists();
                                        } else {
                                            keep = false;
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is returned as the task's result, and onPostExecute reads it on the main
            // thread.
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if some cache record actually changed and the task was not
            // cancelled meanwhile.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Refresh action

    private void showRefreshAction() {
        // If the refresh item exists, its action view is expanded now. Otherwise the request is
        // remembered, and onCreateOptionsMenu expands it once the menu is built.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The action view is collapsed and any remembered request cleared, so a later menu rebuild
        // does not restart the spinner.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

}
