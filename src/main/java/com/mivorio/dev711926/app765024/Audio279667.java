/*
 * Runs the audio player screen: a track list plus play, pause, previous, next, shuffle and repeat
 * controls. Playback goes through a bound AudioService, and a bound AudioCacheService handles
 * downloads. Loading, expanding and saving the playlist are sent to Audio279667_PlaylistManager as
 * start intents, and the results come back as broadcasts. onStart binds the player service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so screen updates
 * only arrive between those two calls. When the service's playlist matches this activity's
 * playlist (isSameAs), the activity mirrors the service's state; otherwise player broadcasts are
 * ignored. Long-pressing a track opens a menu for ringtones (behind a write-settings then storage
 * permission chain), sharing, a track info dialog filled by background tasks, and download
 * control.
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

public class Audio279667 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.OnTrackSelectedListener,
            PlaylistAdapter.OnTrackContextMenuListener
{
    // Instance state keys.
    private static final String STATE_PLAYLIST = "PlaylistIsExpandable";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track info
     * dialog, its pending fetch and the refresh state survive recreation; each key must be spelled
     * the same on both sides or that value comes back as its default.
     */
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Dialog IDs.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog runs on
     * every show; for the progress dialog that prepare step is what starts the info fetch.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu groups.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group ids for the track context menu; each menu entry's item id carries the playlist
     * position, so onContextItemSelected picks the action from getGroupId and the track from
     * getItemId.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_TRACK_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    // Preferences.
    private static final String PREFS_NAME = "com.mivorio.dev711926.app765024.AudioActivity";
    /**
     * Keys in the named preferences file PREFS_NAME; the stored values are enum names that
     * getPlaylistMode and getRepeatMode read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences(MODE_PRIVATE) file, written by
     * savePlaybackPreferences; setupPlaylistList reads the list index back to restore the scroll
     * position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Permission request types.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Used both as the requestPermissions request code and as the pending request type;
     * onRequestPermissionsResult and requestStoragePermission map each one to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Request code used when sending the user to the 'Modify system settings' screen.
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Max age sent with each playlist load; onCreate sends 0L instead when track info is being
     * shown or restored, and onRestart sends this value when the saved playlist may be stale.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;  // 24 hours

    /**
     * Passed as the last argument to the superclass onCreateOptionsMenu overload in
     * onCreateOptionsMenu.
     */
    private static final boolean sDefaultSpinMenu = false;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; it is saved
     * in instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Player service reference set in onServiceConnected and cleared in onDestroy; almost every
     * handler checks it for null because taps and broadcasts can arrive before binding finishes.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service reference from cacheServiceConnection; download, delete and progress actions
     * call it directly when set, and otherwise fall back to start intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache-status task; onStop cancels it and drops the reference so a finished task
     * cannot touch a stopped screen.
     */
    private AudioInfoLoadTask infoTask;
    /**
     * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset, so it must outlive a single show.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog displays them,
     * and instance state restores them; an empty or null field hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onPrepareDialog needs it set to start a fetch, and it is
     * saved in instance state so a rotation during a fetch restarts that fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * A URL equal to this value is not queried for stream metadata again; declared volatile so a
     * write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager's load and expand path rather than
     * being built directly from resources; it decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the list are ready; whichever
     * of onServiceConnected or setupPlaylistList sees both first plays it and clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when the menu was built with needRefreshAction; until
     * then, refresh progress requests are remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be up; its OK and cancel handlers clear it, and
     * onCreate uses it to avoid reusing a cached playlist.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView; it may become the same object as the service's playlist,
     * in which case index and state changes made by the service appear here directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate fills in the default label id, which is used when share
     * text has nothing else to say.
     */
    int appLabelId = -1;
    /**
     * Permission flow state that must survive the rationale dialog, the system permission prompt
     * and the settings screen; -1 in both fields means nothing is pending, and every exit path
     * resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Reread from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tint; applyToolbarColors replaces both icon colors from onCreate before the
     * icons are tinted.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Together these stop bindService from being called twice: onStart binds only when neither is
     * set, and onStop unbinds when either is set, since a bind may still be in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Gates for the context menu entries; they are checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused time blink: true means the next tick shows the current time.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread even when a background callback posts them.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Merges the playlists once the player service is bound: it adopts the service's copy when it
     * is the same list, or hands this activity's list over when the service has none.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // This cast only works because the service's onBind returns a ServiceBinder; the
            // service itself is read from its serviceRef.
            ServiceBinder sb = (ServiceBinder) binder;
            service = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons now that a service exists; earlier calls
            // ran with a null service and left the bar disabled.
            updateSeekBar();

            // A track that was already paused starts blinking as soon as the screen binds, instead
            // of waiting for the next state change.
            if (service.getState() == AudioService.PlayerState.Paused)
                startProgressBlink();

            if (Audio279667.this.playlist != null && Audio279667.this.service != null)
            {
                // A service playlist with items wins only when it is the same list; a different
                // non-empty list is left alone, and this activity then treats its own list as not
                // playing.
                Playlist servicePlaylist = Audio279667.this.service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // If it's the same playlist, use the service's copy.
                    if (Audio279667.this.playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing one Playlist object keeps the current index and player state the
                        // service changes visible in this list without copying.
                        Audio279667.this.playlist = servicePlaylist;
                        Audio279667.this.service.startDelay = 0;
                        Audio279667.this.service.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio279667.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no list, or an empty one, so this activity's list becomes
                    // the one the service plays.
                    Audio279667.this.service.setPlaylist(Audio279667.this.playlist);
                    Audio279667.this.service.startDelay = 0;
                    Audio279667.this.service.setStartPaused(false);
                }

                // A deferred request to play the first track runs here, because playTrack needs a
                // service.
                if (Audio279667.this.refreshPending)
                {
                    Audio279667.this.playTrack(0);
                    Audio279667.this.refreshPending = false;
                }
            }

            // Icons come from the preference values, not from the service, so they match what the
            // user last chose.
            Audio279667.this.updateShuffleIcon(Audio279667.this.getPlaylistMode());
            Audio279667.this.updateRepeatIcon(Audio279667.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; the service field stays set until onDestroy, so null checks
            // alone do not prove the service is connected.
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service binding; on connect it points the service at this activity's own
     * cache data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheServiceBound = true;

            // Selects the cache data file that the later containsItem, getCacheItem and setStatus
            // calls on this service use.
            cacheService.switchTo("Audio279667_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    // Toggles the current time display on and off while paused.
    private BlinkRunner progressBlinker = new BlinkRunner(new Runnable()
    {
        // Runs once per blink tick and flips visibility: starting from blinkOn false, the first
        // tick hides the time, the second shows it, and so on until stopProgressBlink makes it
        // visible again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the position once a second while it is playing; each run schedules the
     * next one only if the service is still playing, so a pause or stop ends the chain and
     * updateSeekBar restarts it.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (service != null)
            {
                if (seekBar != null)
                {
                    int position;
                    position = service.getPosition();
                    // A position of -1 from the service shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling on the seek bar's queue ties the polling to that view; nothing
                    // else stops it.
                    if (service.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Has no effect on any intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns player service broadcasts into UI updates for the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action is dropped unless the service is playing this activity's list, so
            // another screen's playback never changes these controls.
            String action = intent.getAction();

            // Ignore all events except on the current playlist.
            if (!isCurrentPlaylistPlaying())
                return;

            // The STATE extra must be the exact name of an AudioService.PlayerState constant, or
            // valueOf throws.
            if ("com.mivorio.dev711926.app765024.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.STATE");
                intent.getIntExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    // A new track is loading: show its title, show the pause button, and reset the
                    // time to zero before any position arrives.
                    case Preparing:
                        if (service != null)
                            setTrackTitleText(service.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;

                    // Stopped: zero the bar and show play; the title is cleared only if it is not
                    // already the no_track text, so that message stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // Clear the title unless it already shows the no-track text.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        // ignore this state
                        break;
                }

                // Rows are redrawn on every state change so each row's playing indicator follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev711926.app765024.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions pushed by the service move the bar and time even when the polling
                    // in seekUpdater is not running.
                    int position = intent.getIntExtra("com.mivorio.dev711926.app765024.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev711926.app765024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string; a non-empty text while the
                // player is stopped is replaced by an empty title, unless the title is already
                // no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (service != null && service.getState() == AudioService.PlayerState.Stopped
                         && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // The player is stopped, so clear the title.
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev711926.app765024.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.mivorio.dev711926.app765024.broadcast.ERROR".equals(action))
            {
                // Errors replace the title line; a message-less error changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    /**
     * Accepts the ringtone service's success and error broadcasts but changes nothing on screen
     * for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_SET".equals(action))  // no message for now
            {
            }
            else if ("com.mivorio.dev711926.app765024.SetRingtoneService.ERROR".equals(action))  // no message for now
            {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces this activity's list,
     * its shuffle and repeat modes are overwritten from preferences, and the service is updated.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist field is replaced, because isSameAs must compare the
                // service's list with the old list; a service with no list counts as current.
                boolean isCurrentPlaylist = false;
                if (service != null)
                    isCurrentPlaylist = (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap, and preferences win over whatever modes the
                // cached list was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist p = Audio279667_PlaylistManager.getCachedPlaylist();
                if (p != null)
                {
                    Audio279667.this.playlist = p;
                    Audio279667.this.playlist.repeatMode = repeatMode;
                    Audio279667.this.playlist.shuffleMode = playlistMode;

                    // Before anything else, the service's current track position is carried into
                    // the new list.
                    syncServicePlaylist(Audio279667.this.playlist);

                    setupPlaylistList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded list back with the mode values just applied.
                    savePlaylist();

                    // isCurrentPlaylist is true only when service is non-null, so this dereference
                    // is guarded.
                    if (isCurrentPlaylist)
                    {
                        service.setPlaylist(playlist);
                        service.startDelay = 0;
                    }

                    // Re-evaluates the seek bar against the new list, then restarts the blink for
                    // a paused track of this list.
                    updateSeekBar();
                    if (service != null && isCurrentPlaylistPlaying()
                        && service.getState() == AudioService.PlayerState.Paused)
                    {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The old playlist didn't load, so try a new expand.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as the loaded case, but without saving from here; the expand
                // intent already asks the manager to save afterwards.
                boolean isCurrentPlaylist = false;
                if (service != null)
                    isCurrentPlaylist = (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist p = Audio279667_PlaylistManager.getCachedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        service.setPlaylist(playlist);
                        service.startDelay = 0;
                    }
                }

                // Progress stops even when there is no cached result, so a failed expansion does
                // not leave the refresh spinner running.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING changes the UI, by stopping the refresh progress.
                String serviceStatus = intent.getStringExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.STATUS");
                if (serviceStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with reality and with the player; owner must
     * be set before execute, and the result tells onPostExecute whether any status changed.
     */
    final class AudioInfoLoadTask extends AsyncTask<Void, Boolean, Boolean>
    {
        Audio279667 owner;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean someStatusChanged = false;
            // Nothing is checked without both a playlist and a connected cache service; the result
            // is then false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Read once per run, so every item is judged against the same connectivity answer.
                boolean cacheUsageIsOk = ConnectivityUtils.isCacheUsageAllowed();
                boolean downloadIsOk = ConnectivityUtils.isDownloadAllowed();

                if (owner.service != null)
                {
                    // Only when the service is playing this list is its current item looked up;
                    // otherwise an empty item is used so that no row matches as current.
                    boolean playlistIsActive = owner.playlist.isSameAs(owner.service.getPlaylist());
                    AudioItem currentItem = null;
                    if (playlistIsActive)
                        currentItem = owner.service.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int n = owner.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        // Cancellation is checked before each item, so a cancelled run stops part
                        // way and still returns any changes made so far.
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean itemIsCurrentItem = item.isSameItem(currentItem);
                            if (owner.cacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                // A completed record is reset when cache use is not allowed or the
                                // cached file is missing; for example, a deleted file with cache
                                // use allowed clears completed.
                                if (cacheItem.completed)
                                {
                                    // It's marked completed. Reset it if the cached file can't be used.
                                    boolean fileExists = cacheUsageIsOk
                                                         && owner.cacheService != null && itemUri != null
                                                         && itemUri.length() > 0
                                                         && new File(owner.cacheService.getFilePath(itemUri)).exists();
                                    if (!fileExists)
                                    {
                                        owner.cacheService.setCompleted(itemUri, false);
                                        someStatusChanged = true;
                                    }
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only when downloads are allowed,
                                // and never for live streams or items that are not downloadable.
                                if (downloadIsOk && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Start the queued download if the item can be downloaded.
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        owner.cacheService.download(itemUri, false, false);
                                }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                           || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                {
                                    // Reset the item if it is no longer the one being played.
                                    if (!playlistIsActive || !itemIsCurrentItem)
                                    {
                                        // A row left marked PLAYING or STREAMING from an earlier
                                        // session is set to STOPPED unless it is the service's
                                        // current item of this list.
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                        someStatusChanged = true;
                                    }
                                }
                            }

                            // Check what's playing currently.
                            if (playlistIsActive && itemIsCurrentItem)
                            {
                                // The current item's record follows the live player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and untouched
                                // otherwise.
                                if (owner.service.isPlaying())
                                {
                                    if (owner.service.isStreaming())
                                    {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                        someStatusChanged = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                        someStatusChanged = true;
                                    }
                                }
                                else if (owner.service.isPaused())
                                {
                                    owner.cacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    someStatusChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only stale completed records are repaired; no
                    // download or playback status is touched.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (owner.cacheService.containsItem(itemUri))
                            {
                                if (owner.cacheService.getCacheItem(itemUri).completed)
                                {
                                    // It's marked completed. Reset it if the cached file can't be used.
                                    boolean fileExists = cacheUsageIsOk
                                                         && owner.cacheService != null && itemUri != null
                                                         && itemUri.length() > 0
                                                         && new File(owner.cacheService.getFilePath(itemUri)).exists();
                                    if (!fileExists)
                                    {
                                        owner.cacheService.setCompleted(itemUri, false);
                                        someStatusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Any reset or status write counts as a change, even when the new status equals the
            // old one.
            return someStatusChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * A cancelled task never touches the list; otherwise rows are redrawn only if something
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean updatedStatus)
        {
            if (!isCancelled())
            {
                if (updatedStatus && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static entry points that take the activity explicitly; each one only forwards to or resets
     * the field it names.
     */
    static void showTrackInfoFor(Audio279667 audio, AudioItem item, ShoutcastMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    static void clearPendingInfoTask(Audio279667 audio)
    {
        audio.pendingInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio279667 audio)
    {
        audio.trackInfoScrollY = 0;
    }

    static void clearPendingInfoItem(Audio279667 audio)
    {
        audio.pendingInfoItem = null;
    }

    /**
     * Builds the share line: the title with a parenthesised artist, album, year in that order,
     * skipping empty parts, then the URI if it can be shared. Title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)". With no title, the bare URI is used and no details are added.
     */
    private String buildTrackText(AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            trackText = item.title;
            if (trackText == null || trackText.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackText = item.uri;
                else
                    trackText = "";
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean albumExists = (album != null && album.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                if (artistExists || albumExists || yearExists)
                {
                    trackText += " (";
                    if (artistExists)
                    {
                        trackText += artist;
                        if (albumExists)
                            trackText += ", " + album;
                        if (yearExists)
                            trackText += ", " + year;
                    }
                    else if (albumExists)
                    {
                        trackText += album;
                        if (yearExists)
                            trackText += ", " + year;
                    }
                    else if (yearExists)
                    {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (item.hasSharableUri())
                {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.uri;
                }
            }
        }
        // The result is always the listening_to format applied to the text, even when the text is
        // empty.
        return getString(R.string.listening_to, trackText);
    }

    //
    // Permission request handling.
    //

    private void requestStoragePermission(int requestType, final int itemIndex)
    {
        // Records the request first, because the dialog callbacks and onRequestPermissionsResult
        // read it later. If storage write is already granted, the ringtone is set at once;
        // otherwise a rationale dialog or the system prompt comes first.
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;

        int checkResult =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the platform says the user needs an
            // explanation; its cancel and negative paths clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending request type doubles as the request code, which
                                    // is how onRequestPermissionsResult knows which ringtone type
                                    // to set.
                                    ActivityCompat.requestPermissions(
                                        Audio279667.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(
                    Audio279667.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
        }
        else
        {
            // Permission is already held, so act immediately; an unknown request type does nothing
            // but still clears the pending state.
            switch (requestType)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The grant result does not carry the track, so the index stored in pendingItemIndex is used;
     * a denial or empty result array sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including ones passed to the superclass, so a later result
        // cannot reuse a stale index.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    // Supports the OnTrackSelectedListener callback interface.
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as those reported for rows no longer bound to an adapter
        // position, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu only for a valid position; each entry's group is the action
        // and its item id is the position, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The track info entry is offered only when the item exists; a missing item gets a
                // generic header but still gets the sound and share entries.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio, checked through hasTelephony.
            if (showRingtoneMenu && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                         R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                         R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                    menu.add(CONTEXT_MENU_SHARE, position, 0,
                             R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio279667_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen is reachable, passing "material" as its
        // second argument.
        return sActivityHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
        
    /**
     * Returns from the system Modify system settings screen: if the permission is now granted, the
     * stored ringtone request continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; play, pause and stop go through start intents to the
     * service class, so the service processes them as commands.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play)
        {
            if (service != null)
            {
                // Handing over the current list before play makes the service play this screen's
                // list even if it was playing another one.
                service.setPlaylist(playlist);
                service.startDelay = 0;

                Intent intent = new Intent(
                    service.getPlayAction(),
                    null,
                    Audio279667.this,
                    service.getClass());
                // The track index falls back to 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev711926.app765024.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list, rewind is sent to it; otherwise only this
            // list's cursor moves back and the rows are redrawn, with no playback started.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(service.getRewindAction(), null, this, service.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(service.getSkipAction(), null, this, service.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist the advance came from the user, not from a track
                // ending.
                playlist.next(Playlist.AdvanceMethod.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Only on/off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves repeat one step through a cycle: OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onTrackContextMenu; -1 marks entries this
        // activity did not add.
        int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_RINGTONE:
            {
                if (showRingtoneMenu)
                {
                    // Setting a system sound needs write-settings permission first and storage
                    // permission second; without write-settings the user goes to the settings
                    // screen, and onActivityResult resumes the chain.
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, pos);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, pos);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                }
                break;
            }

            case CONTEXT_MENU_ALARM:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, pos);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, pos);
                }
                break;
            }

            case CONTEXT_MENU_SHARE:
            {
                if (showShareMenu)
                {
                    // Share text comes from buildTrackText for the chosen row; the chooser starts
                    // only when an intent was built.
                    String nowPlaying = "";
                    Intent i = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            nowPlaying = buildTrackText(selectedItem);

                            // A fallback to the app label in case the built text is empty.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                    AppInfo.getLabel(this, appLabelId));

                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (i != null)
                        startActivity(i);
                }
                break;
            }

            case CONTEXT_MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null)
                    {
                        selectedItem.source.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog for the progress
                        // dialog reads it to decide which fetch to start.
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    // Downloads are offered only for downloadable items that are not live streams.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        // Calls the bound cache service directly when it is connected, otherwise
                        // sends an equivalent start intent; the last argument of download matches
                        // the AUTOPLAY extra of the intent path.
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.mivorio.dev711926.app765024.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD_ONLY:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.mivorio.dev711926.app765024.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev711926.app765024.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }

            case CONTEXT_MENU_PLAY:
            {
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_RESUME:
            {
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_PAUSE:
            {
                // Pause and stop act only on the track the service is actually on in this same
                // list; any other row is ignored.
                if (service != null && playlist != null
                    && playlist.isSameAs(service.getPlaylist())
                    && playlist.isCurrentIndex(pos))
                {
                    service.startDelay = 0;
                    service.setStartPaused(false);
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_STOP:
            {
                if (service != null && playlist != null
                    && playlist.isSameAs(service.getPlaylist())
                    && playlist.isCurrentIndex(pos))
                {
                    service.startDelay = 0;
                    service.setStartPaused(false);
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_CLEAR_TRACK_PROGRESS:
            {
                if (service != null && playlist != null)
                {
                    boolean changed;
                    // For the current track the player also seeks to zero, so the saved progress
                    // and the live position agree.
                    if (playlist.isSameAs(service.getPlaylist())
                        && playlist.isCurrentIndex(pos))
                    {
                        // This is the current item, so also reset the player position.
                        service.startDelay = 0;
                        service.setStartPaused(false);
                        service.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemKey(pos), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        // For any other track only the saved progress resets, which needs the
                        // cache service; without it nothing changes and the list is not redrawn.
                        cacheService.setProgress(playlist.getItemKey(pos), 0);
                        changed = true;
                    }
                    else
                        changed = false;

                    if (changed)
                    {
                        // Update the UI.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXT_MENU_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null)
                    {
                        // Deleting cached audio works with or without a bound cache service,
                        // through a DELETE start intent as the fallback.
                        if (cacheService != null)
                            cacheService.deleteCache(selectedItem.uri);
                        else
                        {
                            Intent intent = new Intent(
                                "com.mivorio.dev711926.app765024.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711926.app765024.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups this activity does not handle go to the superclass; every handled group
            // reports true even when its guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass onCreate calls the setContentView override, so the layout exists before
        // the views below are looked up.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio279667_activity_title);

        // The stub is optional in the layout; View.NO_ID makes the inflated controls keep the id
        // from their own layout, which later findViewById calls rely on.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles them often; the
        // other controls are looked up once just to attach this activity as their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if( repeatButton != null )
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppInfo.getDefaultId(this);

        boolean restoringTrackInfo = false;
        // Restores dialog, status and refresh state before the playlist decision below, because
        // that decision depends on showingTrackInfo and restoringTrackInfo.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
            // Either a fetch that was in progress or a visible dialog counts as restoring track
            // info, which forces a fresh playlist load instead of a cached one.
            restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST);
        }
        // A recreated activity never inherits a pending auto-play.
        refreshPending = false;

        // When no manager load is running, decide here between the expandable path, where the
        // manager loads the list, and building the list directly from resource arrays.
        if (!Audio279667_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio279667_track_types,
                R.array.Audio279667_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // With no dialog involved, a cached list up to PLAYLIST_MAX_AGE_MILLIS old is
                // reused; with one, 0L is sent so a fresh list is loaded.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo
                    ? PLAYLIST_MAX_AGE_MILLIS
                    : 0L); // always reload
            }
            else
            {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The list is built synchronously from resource arrays, so the adapter can be set
                // right away and no manager broadcast will follow.
                expander.path = "Audio279667/playlist_765024_711926_279667";
                expander = expander.addTracks(
                    this,
                    R.array.Audio279667_track_files,
                    R.array.Audio279667_track_titles,
                    R.array.Audio279667_track_descriptions,
                    R.array.Audio279667_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                setupPlaylistList();
            }
        }
        else
        {
            // A manager load is already running, so its broadcast will deliver the list; on a
            // fresh start the expandable flags are computed here, while after recreation the
            // restored values are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio279667_track_types,
                    R.array.Audio279667_track_files);

            // Shows the refresh progress again if the running job is an expansion, for example
            // after a rotation mid-refresh.
            if (Audio279667_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys on this screen adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means use the toolbar theme's title color until onToolbarSwatchReady supplies a real
        // one.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two track info dialogs once; their contents are filled in onPrepareDialog on each
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds and prepares a fresh one; with no task running, the dialog
                // closes without being removed.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState need
                // it after this method returns.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface di, int which)
                        {
                            // Either way of closing clears the flag, so a later recreation does
                            // not reshow the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Adjusts the inflated menu: the share item becomes an always-shown action or is removed, and
     * the refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the 'share' icon as an action if it is needed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Capturing the refresh item here lets a progress request made before the menu existed
        // start now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress now if it was requested before the item existed.
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, sDefaultSpinMenu);
    }

    /**
     * Cancels any info fetch so its callback cannot open dialogs on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        service = null;
    }

    /**
     * Options menu actions; unhandled ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                String nowPlaying = "";
                // Prefers the service's live now-playing text, leaving out the no_track
                // placeholder, then adds the current item's URI when it is shareable.
                if (service != null && service.isReady())
                {
                    // Try to build from the text line if possible.
                    String text = service.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, text);

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasSharableUri())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a ready service, the text is built from this list's current item, if
                    // it has one.
                    nowPlaying = buildTrackText(playlist.getCurrentItem());
                }

                // Fallback share text naming the app, for example when nothing is playing and no
                // item is selected.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                        AppInfo.getLabel(this, appLabelId));

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Playback preferences are saved before the list is replaced, so the scroll index
                // and current track survive the refresh.
                savePlaybackPreferences();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu apply only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, because the activity may be killed without onStop or onDestroy
        // running.
        savePlaybackPreferences();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog: the info dialog is refreshed from the trackInfo fields, and the
     * progress dialog starts the fetch that will fill those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing title shows the track_has_no_title string instead of a blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty artist leaves no empty heading behind; album, year, shoutcast and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restoring the scroll is posted so it runs after layout; scrolling before
                        // the text is measured would clamp the offset to zero.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // Chooses the fetch by item kind: stream metadata for live streams, an asset reader
            // for bundled files, and a network reader otherwise; each task reports back through a
            // listener that ends in showTrackInfo.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    // A URL matching lastBadHtml skips the metadata query and opens the dialog
                    // with empty metadata.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingInfoItem = item;  // keeps dialog from being immediately dismissed
                        Audio279667MetadataListener callback = new Audio279667MetadataListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Don't query URLs already known to return bad HTML.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingInfoItem = item;
                    Audio279667TrackInfoListener callback = new Audio279667TrackInfoListener(this, item);

                    // Bundled assets are opened through the asset manager and passed to the task
                    // as a file descriptor.
                    if (item.isAsset())
                    {
                        TrackInfoAssetTask task = new TrackInfoAssetTask(callback);
                        pendingInfoTask = task;
                        try
                        {
                            // Asset path: with playlist folder "audio" and uri "a.mp3" this gives
                            // "audio/a.mp3"; an empty folder gives "a.mp3"; with no playlist,
                            // item.path is used alone.
                            String loadPath = playlist != null ? item.uri : item.path;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + loadPath : loadPath;
                            // openFd throws IOException for a missing or compressed asset; the
                            // catch shows the basic info instead, posted so it runs after this
                            // prepare call returns.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            // We didn't start the task.
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Audio279667BasicTrackInfo(this, item));
                        }
                    }
                    else
                    {
                        TrackInfoNetworkTask task = new TrackInfoNetworkTask(callback);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No pending item, for example a restore without one, posts the failure path
                // instead of fetching.
                if (uiHandler != null)
                    uiHandler.post(new Audio279667TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current preference values, so the radio items show
     * the active shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int shuffleModeItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(shuffleModeItem);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItem = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(repeatModeItem);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists reload on restart; a list built from resources stays as it is.
        if (playlistExpandable)
        {
            AdManager.resume();

            // A list that was expanded but not saved is expanded again, while a saved list is
            // reloaded only if older than the max age.
            PlaylistStatus pmStatus = Audio279667_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (pmStatus == PlaylistStatus.SAVED)
            {
                // Reload only if it's too old.
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being recreated with a retained instance; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item, so onCreate can restart it after recreation.
        if (pendingInfoItem != null)
            outState.putParcelable(STATE_GETTING_INFO, pendingInfoItem);

        outState.putString(STATE_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the previously stored offset is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type comes from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStartRequested
        // prevents a second bind before onServiceConnected arrives.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev711926.app765024.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers for player, ringtone and playlist manager broadcasts.
        if (serviceReceiver == null)
        {
            // Registration happens in onStart and removal in onStop, so the broadcasts are
            // received only while the screen is visible.
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711926.app765024.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711926.app765024.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls for a service that stayed bound, for example on a return to this
        // screen.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Saves unless the manager is already saving, so two saves of the same file do not
            // overlap.
            if (!Audio279667_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinding also covers a bind still in flight, and clearing both flags lets the next
        // onStart bind again.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next update look them up again, so a restart does not
        // write into stale views.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * When the toolbar swatch is ready, its control color becomes the control bar background, and
     * the title color is used for tinting; -1 for either means no value was given.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarControlColor, int toolbarTitleColor)
    {
        if (toolbarControlColor != -1)
        {
            toolbarSwatchColor = toolbarControlColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColors(toolbarTitleColor);
    }

    /**
     * Tints the control bar: play, pause, prev, next, the title and both times get the active
     * color, while shuffle and repeat start with the muted inactive color until their update
     * methods tint them by mode.
     */
    private void applyToolbarColors(int toolbarTitleColor)
    {
        if (toolbarTitleColor == -1)
        {
            // Use the title color of the toolbar theme.
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeIconColor = ThemeUtils.getTitleColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else
            activeIconColor = toolbarTitleColor;

        // The inactive color depends on both the active color and the toolbar theme.
        inactiveIconColor = activeIconColor;
        // The inactive color stays equal to the active color when the toolbar theme attribute is
        // missing.
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveIconColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, themeId), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Hands the list to the manager through its static cache before starting the SAVE job, because
     * the intent only carries the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.action.SAVE",
            null,
            Audio279667.this,
            Audio279667_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME", "Audio279667_playlist.json");

        Audio279667_PlaylistManager.setCachedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved file; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers a new expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
            "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.action.LOAD",
            null,
            Audio279667.this,
            Audio279667_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME", "Audio279667_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows refresh progress by expanding the refresh action view; if the menu is not built yet,
     * the request is deferred through startProgressWhenReady.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;  // set for when it is created
    }

    /**
     * Collapses the refresh action view and cancels any deferred progress request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, so scroll and row
     * views are reused; then restores the saved scroll index and may run a deferred auto-play.
     */
    private void setupPlaylistList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(
                    Audio279667.this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio279667));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int playlistIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(playlistIndex);
            }

            // Deferred auto-play starts the first track only when the player is stopped, or paused
            // on a different list, so it does not interrupt this list's playback.
            if (refreshPending && playlist != null && service != null)
            {
                boolean playlistIsCurrent = playlist.isSameAs(service.getPlaylist());

                if (service.isStopped() ||
                    (service.isPaused() && !playlistIsCurrent) )
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Moves the cursor and asks the service to play the track with index id; the item is looked up
     * through the adapter, and with no item or no service only the cursor moves.
     */
    private void playTrack(int id)
    {
        if (playlist != null)
            playlist.setCurrentIndex(id);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(id);

        if (item != null && service != null)
        {
            service.setPlaylist(playlist);
            service.startDelay = 0;
            service.setStartPaused(false);

            Intent intent = new Intent(
                service.getPlayAction(),
                null,
                Audio279667.this,
                service.getClass());
            intent.putExtra("com.mivorio.dev711926.app765024.extra.TRACK_INDEX", id);
            startService(intent);

            // Title will get updated from the service.
            trackTitleView = null;

            // Playing with no binding also binds using the same intent; otherwise the seek bar is
            // refreshed right away.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Carries the service's current track into a freshly loaded list before handing it over:
        // the service's index is kept if it still points at its current item, otherwise the item
        // is searched by identity and then by URI. For example, if the service plays X and X is at
        // index 5 in the loaded list, the loaded list's current index becomes 5.
        if (service != null && loaded != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Compares against the playlist field, which callers have already set to the
                // loaded list; a service list that is not the same list makes the method return
                // without handing anything to the service.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(loaded))
                        return;

                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), service.getCurrentItem()))
                    {
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null)
                        {
                            position = loaded.indexOf(serviceItem);
                            if (position == -1)
                                position = loaded.indexOfUri(serviceItem.uri);
                        }
                        else
                            position = -1;
                    }
                    // An unmatched item leaves the loaded list's index as loaded.
                    if (loaded.isValidIndex(position))
                        loaded.setCurrentIndex(position);
                }
                // The loaded list takes the service's player state, so its rows and saved
                // preferences match the player.
                loaded.playerState = service.getState();
            }
            service.setPlaylist(loaded);
            service.startDelay = 0;
        }
    }

    /**
     * Clears the pending fetch, then on the UI thread replaces the progress dialog with the info
     * dialog. For a live stream with metadata, the title gets the current song after a blank line,
     * and the shoutcast section lists online status, listeners and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The empty metadata object is matched by identity, so only that exact object
                    // takes the no-metadata branch.
                    if (info != null && info != ShoutcastMetadata.empty())
                    {
                        String endl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A zero status reads as offline, and any other value reads as online.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Only title, shoutcast and description come from this path, so artist, album
                    // and year are cleared and their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index, in the activity's private preferences.
     */
    private void savePlaybackPreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }

        }
    }

    /**
     * Seeds the manager's cache with a list that carries path, modes and owner but no tracks, and
     * passes the resource arrays in extras; the manager expands it, saves it, and broadcasts
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent(
            "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio279667_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio279667/playlist_765024_711926_279667";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio279667_PlaylistManager.setCachedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio279667_track_files);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio279667_track_titles);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio279667_track_descriptions);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio279667_track_types);
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.FILENAME",
            "Audio279667_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app765024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress starts with the job and stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
        // error, or in onStop.
        showRefreshProgress();
    }

    /**
     * Reads the mode from preferences, where a missing key gives OFF; the playlist, service and
     * OFF fallbacks apply only if the preferences object is null. A stored value that is not a
     * constant name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (service != null)
                shuffleMode = service.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True when the bound service's playlist is the same list as this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
    }

    /**
     * Applies the shuffle mode to this list, to the service's list and to preferences; switching
     * to SHUFFLE reorders this list immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Set it in the playlist, the preferences and the service's playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (service != null)
            servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service's list is reshuffled only if its order differs from this list's; when
            // both fields point at one shared object, the order matches and it is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Repeat mode goes to the service, to this list and to preferences, so it survives restarts
     * and applies to the running player.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (service != null)
            service.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Looks up the seek bar on every call and enables it only for this list's playback; with a
     * ready service it loads duration, position and both times, starts polling while playing, and
     * attaches the drag listener.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (service != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (service.isReady())
                {
                    // The bar's range is the track duration in the same units the service reports
                    // positions in, so positions map straight onto progress.
                    seekBar.setMax(service.getDuration());

                    // Only set the title if it hasn't been set yet.
                    if (trackTitleView == null)
                        setTrackTitleText(service.getNowPlayingText());

                    // The title is set only while trackTitleView is null, which playTrack and
                    // onStop arrange, so an error or status message is not overwritten on every
                    // refresh.
                    int position;
                    position = service.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = service.getDuration();
                    if (position != -1)
                        setTotalTimeText(TimeFormatter.format(position));
                    else
                        setTotalTimeText("0:00");

                    if (service.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the programmatic setProgress calls made while
                        // polling; a drag seeks only when the service plays this list, but the
                        // time text follows the thumb either way.
                        if (fromUser)
                        {
                            if (service != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                    service.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The play and pause buttons follow the service's current playing flag.
                updatePlayPauseButtons(service.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Zeros the bar and time without touching the enabled state or the maximum.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startProgressBlink()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Stops blinking only once the time view has been looked up, and leaves it visible so a stop
     * never freezes it hidden.
     */
    private void stopProgressBlink()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the inactive color and SHUFFLE with the active color;
     * SHUFFLE keeps whatever drawable the icon already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable muted, ONE_TRACK shows the repeat-one drawable in the active
     * color, and ALL_TRACKS ends with the repeat drawable in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitleText(String text)
    {
        // The text is recorded before the view lookup, so it is saved in instance state even when
        // the control bar is not inflated.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Lowercases the type name and adds a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * A null URL is never treated as new, so it never triggers a metadata query.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; the cancel
     * listener covers back-button and outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playback is on and belongs to this list; otherwise play
        // is shown, for example while another list plays.
        boolean current = (playing && isCurrentPlaylistPlaying());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (current)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null )
        {
            if( current )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String ringtoneTypeName = null;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    private void requestWriteSettingsPermission(final int permissionRequestType, final int itemIndex)
    {
        // Stored first so onActivityResult can resume the same ringtone request when the user
        // returns from the settings screen.
        pendingPermissionRequest = permissionRequestType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Send the user to the 'Modify system settings' screen; the result
                            // comes back in onActivityResult().
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app, not the full
                            // list of apps.
                            intent.setData(Uri.parse("package:com.mivorio.dev711926.app765024"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        }

                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Before Android M no runtime check exists, so writing is allowed.
     */
    private boolean canWriteSettings()
    {
        // Writing system settings needs explicit permission on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
                return false;
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a phone, so only PHONE_TYPE_NONE hides
        // or blocks the ringtone option.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the ringtone flow: it needs mounted external storage, a valid index and an
     * item that is not a live stream, and phone ringtones also need telephony. The item, folder
     * and type then go to SetRingtoneService, and each failure shows a toast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null)
                {
                    // Live streams can't be used as ringtones.
                    if (item.source.isLiveStream())
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat taps replace the message instead of queueing
     * several.
     */
    private void showToast(String message)
    {
        // Reuses a single toast so messages replace each other.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
