/*
 * Plays a Playlist one track at a time, building a new MediaPlayer for each track. Commands arrive
 * as start intents or as direct calls from bound clients. startItem releases the old player, sets
 * the data source and prepares asynchronously, and onPrepared then moves to Playing or Paused.
 * setPlayerState is the one place that drives the player, copies the state into the playlist,
 * requests audio focus and broadcasts STATE_CHANGED. When a track completes, the playlist advances
 * automatically, and focusState records whether focus is held.
 */
package com.mivorio.dev711926.app765024;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist, one at a time, through a MediaPlayer.
 * Clients bind it to hand it their playlist and start it with its play, pause, stop, skip and rewind actions.
 * It broadcasts its state, the position after a seek, the now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared. Stopped means the player has been
	 * released.
	 */
	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev711926.app765024.audio";

	// Written by the screens, always 0: a track starts as soon as it is prepared.
	public int startDelay = 0;

	/**
	 * Copied into the playlist on every change. AudioFocusHelper reads it through isPlaying.
	 */
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * Wraps the current mediaPlayer and is null whenever mediaPlayer is null.
	 */
	MediaControls playerControl = null;
	/**
	 * Becomes GRANTED only after a granted request, so requestAudioFocus and abandonAudioFocus
	 * never ask twice.
	 */
	RequestState focusState = RequestState.NONE;
	AudioFocusHelper audioFocusHelper = null;

	private MediaPlayer mediaPlayer;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private String notificationText = "";
	// The track being prepared is to be paused, not started, once prepared.
	private boolean startPaused;
	/**
	 * Set from the PLAYER_TYPE extra on bind or start. It keeps its old value when the extra is
	 * missing.
	 */
	private int playerType;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because the helper calls getSystemService,
		// which needs the service's context.
		audioFocusHelper = new AudioFocusHelper(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		// An empty text makes updateNotification cancel the notification.
		setNotificationText("");
		updateNotification();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", playerType);
			// A null or unknown action matches none of the branches and is ignored.
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}

		// The service is not restarted with a null intent after the system kills it.
		return Service.START_NOT_STICKY;
	}

	//region Intent String
	public String getPlayAction() {
		return "com.mivorio.dev711926.app765024.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev711926.app765024.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev711926.app765024.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.mivorio.dev711926.app765024.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.mivorio.dev711926.app765024.audio.action.REWIND";
	}
	//endregion

	//region Playback
	// Plays the playlist item at the intent's TRACK_INDEX (default: the current one); resumes it if it is paused.
	void play(Intent intent) {
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra("com.mivorio.dev711926.app765024.extra.TRACK_INDEX", playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index)) {
			// No current track (the playlist has played to its end): start from the first one of the play order.
			playlist.next(Playlist.AdvanceMethod.MANUAL);
			index = playlist.getCurrentIndex();
			if (!playlist.isValidIndex(index)) {
				return;
			}
		}
		AudioItem item = playlist.getItem(index);
		// Asking again for the track that is already prepared never restarts it: Paused resumes
		// and Playing does nothing. A track that is still Preparing is opened again.
		if (mediaPlayer != null && AudioItem.isSame(item, currentItem)
				&& (playerState == PlayerState.Playing || playerState == PlayerState.Paused)) {
			if (playerState == PlayerState.Paused) {
				setPlayerState(PlayerState.Playing);
			}
			return;
		}
		// The index is set before startItem so that onCompletion finds this item as the playlist's
		// current one.
		playlist.setCurrentIndex(index);
		startItem(item, null);
	}

	// Plays the intent's data URI.
	void playUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		// The playlist is left alone, so when this track ends onCompletion sees a different
		// current item and stops.
		startItem(new AudioItem(uri.toString(), uri.getLastPathSegment(), "", AudioItem.Source.FILE), uri);
	}

	void pause(boolean abandonFocus) {
		if (playerState == PlayerState.Playing) {
			setPlayerState(PlayerState.Paused);
		} else if (playerState == PlayerState.Preparing) {
			// onPrepared reads this flag, so pausing during preparation lands in Paused instead of
			// Playing.
			startPaused = true;
		}
		if (abandonFocus) {
			abandonAudioFocus();
		}
	}

	void pauseIfPlaying() {
		if (playerState == PlayerState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused) {
			play(intent);
		}
	}

	void stop() {
		// The player is released first, so the Stopped state never has a live player.
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		abandonAudioFocus();
	}

	// Plays the next track.
	void skip() {
		if (playlist != null) {
			// If advancing leaves no valid index, playCurrentItem stops instead.
			playlist.next(Playlist.AdvanceMethod.MANUAL);
			playCurrentItem();
		}
	}

	// Plays the previous track.
	void rewind() {
		if (playlist != null) {
			playlist.previous();
			playCurrentItem();
		}
	}

	private void playCurrentItem() {
		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			startItem(playlist.getCurrentItem(), null);
		} else {
			stop();
		}
	}

	// Opens the item in a new MediaPlayer and prepares it; onPrepared starts it.
	private void startItem(AudioItem item, Uri uri) {
		// At most one MediaPlayer exists at a time. The flag is cleared so a pause during an
		// earlier preparation does not carry over to this track.
		releasePlayer();
		startPaused = false;
		currentItem = item;
		nowPlayingText = getCurrentTitle();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (uri != null) {
				mediaPlayer.setDataSource(this, uri);
			} else if (item.isAsset()) {
				// An asset is opened by its path, not its uri. The descriptor can be closed once
				// setDataSource returns.
				AssetFileDescriptor afd = getAssets().openFd(item.path);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
		} catch (IOException e) {
			// A source that cannot be opened releases the player and reports the exception's
			// message.
			stop();
			broadcastError(e.getMessage());
			return;
		}
		playerControl = new MediaControls(mediaPlayer);

		// Preparing does not touch the player. The state, title and TRACK_CHANGED broadcasts all
		// go out before prepareAsync, so listeners learn of the track before onPrepared.
		setPlayerState(PlayerState.Preparing);
		broadcastNowPlayingText();
		sendBroadcast(createBroadcast("com.mivorio.dev711926.app765024.broadcast.TRACK_CHANGED"));
		mediaPlayer.prepareAsync();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			playerControl = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set before the notification so that its ongoing flag reflects Playing.
		setPlayerState(startPaused ? PlayerState.Paused : PlayerState.Playing);
		setNotificationText(getCurrentTitle());
		updateNotification();
	}

	// Moves on as the playlist's repeat mode says.
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		// If the playlist moved on, for example after playUrl or skip, this item is no longer
		// current and playback stops.
		if (playlist == null || !AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
			stop();
			return;
		}
		// AUTOMATIC lets the playlist apply its repeat mode. An invalid index afterwards means
		// stop.
		playlist.next(Playlist.AdvanceMethod.AUTOMATIC);
		playCurrentItem();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		broadcastError("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	// Changes the state and makes the player follow it: Playing starts it, Paused pauses it.
	void setPlayerState(PlayerState state) {
		// Playing calls mediaPlayer.start() without a null check, so it must only be set while a
		// prepared player exists.
		PlayerState previous = playerState;
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}

		if (state == PlayerState.Playing) {
			requestAudioFocus();
			mediaPlayer.start();
			// A track prepared straight into Paused and then resumed gets onPlaybackResumed, never
			// onSoundStarted.
			if (previous == PlayerState.Paused) {
				onPlaybackResumed();
			} else {
				onSoundStarted(currentItem.uri);
			}
		} else if (state == PlayerState.Paused) {
			// The player is paused only if it is really running; a track prepared into Paused was
			// never started.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			onPlaybackPaused();
		} else if (state == PlayerState.Stopped) {
			setNotificationText("");
			updateNotification();
			onPlaybackStopped();
		}

		Intent intent = createBroadcast("com.mivorio.dev711926.app765024.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev711926.app765024.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev711926.app765024.extra.PLAYER_TYPE", getPlayerType());
		// This is null until the first track starts.
		intent.putExtra("com.mivorio.dev711926.app765024.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	public void seekTo(int position) {
		// Nothing happens unless a player is prepared and supports seeking. The broadcast carries
		// the requested position.
		if (isReady() && playerControl.isCommandSupported(MediaControls.Command.SEEK_TO)) {
			playerControl.seekTo(position);
			Intent intent = createBroadcast("com.mivorio.dev711926.app765024.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mivorio.dev711926.app765024.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}
	//endregion

	//region Hooks
	protected void onSoundStarted(String soundId) {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackResumed() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onSoundRequested(String soundId, long msgId) {
	}
	//endregion

	//region Broadcasts
	private Intent createBroadcast(String action) {
		Intent intent = new Intent(action);
		// Every broadcast carries the default category, so receivers whose filters declare it
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastNowPlayingText() {
		Intent intent = createBroadcast("com.mivorio.dev711926.app765024.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev711926.app765024.extra.NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = createBroadcast("com.mivorio.dev711926.app765024.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev711926.app765024.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
	//endregion

	//region Notification
	void setNotificationText(String text) {
		notificationText = text;
	}

	// Shows the notification text, or removes the notification when there is none.
	void updateNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationText == null || notificationText.length() == 0) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}
		Notification.Builder builder;
		// From Android O a channel is required. Creating it again with the same id keeps the
		// existing one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(notificationText)
				.setOngoing(playerState == PlayerState.Playing);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	String getCurrentTitle() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}
	//endregion

	//region Audio focus
	void requestAudioFocus() {
		// A denied request leaves focusState unchanged, and setPlayerState still starts the
		// player.
		if (focusState != RequestState.GRANTED && audioFocusHelper != null && audioFocusHelper.request(AudioManager.STREAM_MUSIC)) {
			focusState = RequestState.GRANTED;
		}
	}

	void abandonAudioFocus() {
		if (focusState == RequestState.GRANTED && audioFocusHelper != null && audioFocusHelper.abandon()) {
			focusState = RequestState.NONE;
		}
	}

	AudioFocusRequest getAudioFocusRequest() {
		// Requests full focus for media music and routes focus changes to the helper.
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(audioFocusHelper)
				.build();
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}
	//endregion

	//region Player information
	int getPlayerType() {
		return playerType;
	}

	int getPlayerMode() {
		return 0;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public PlayerState getState() {
		return playerState;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setStartPaused(boolean startPaused) {
		// Since startItem clears this flag, it only takes effect when set while a track is
		// preparing.
		this.startPaused = startPaused;
	}

	// Prepared: playing or paused.
	public boolean isReady() {
		return mediaPlayer != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	// Playing from the network rather than from the app's assets.
	public boolean isStreaming() {
		// True for a non-asset track, meaning any uri containing "://", but only while it is
		// playing.
		return isPlaying() && currentItem != null && !currentItem.isAsset();
	}

	public int getDuration() {
		// Returns -1 until a player is prepared; getPosition returns 0 in that case.
		return isReady() ? mediaPlayer.getDuration() : -1;
	}

	public int getPosition() {
		return isReady() ? mediaPlayer.getCurrentPosition() : 0;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	//endregion
}
