/*
 * Drives a soundboard player as an AudioService subclass, turning start intents into playback
 * calls by matching their action strings. Playing while already playing first seeks back to the
 * start, so a sound restarts rather than continuing. Audio focus is requested and released through
 * a helper, with one path for API 26 and newer and another for older versions. A focus state field
 * stops repeat requests or releases. The focus request object is built once and then reused. The
 * playback hook overrides are empty.
 */
package com.mivorio.dev711926.app765024;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	protected AudioFocusRequest focusRequest = null;

	/**
	 * Bound clients receive a ServiceBinder that wraps this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Return the communication channel to the service
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	final void play(Intent intent) {
		// Seek to start
		if (playerState == PlayerState.Playing) {
			// The seek only happens when the control reports SEEK_TO support; otherwise super.play
			// runs without rewinding.
			if (playerControl != null && playerControl.isCommandSupported(MediaControls.Command.SEEK_TO)) {
				playerControl.seekTo( 0 );
			}
		}
		// Runs in every case, after any seek, so the restart applies before playback resumes.
		super.play(intent);
	}

	@Override
	protected final void onSoundStarted(String soundId) {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onPlaybackResumed() {

	}

	@Override
	protected final void onPlaybackStopped() {

	}

	//region Intent String
	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev711926.app765024.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev711926.app765024.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev711926.app765024.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev711926.app765024.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev711926.app765024.soundboard.action.REWIND";
	}
	//endregion

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips all dispatch and still returns START_NOT_STICKY.
		if (intent != null) {
			String action = intent.getAction();
			// Actions are matched by equals on literal strings; an unrecognised action falls
			// through and nothing happens. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter
			// method here.
			if ("com.mivorio.dev711926.app765024.soundboard.action.PLAY".equals(action)) {
				play( intent );
			} else if ("com.mivorio.dev711926.app765024.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev711926.app765024.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev711926.app765024.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev711926.app765024.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev711926.app765024.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev711926.app765024.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev711926.app765024.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// The system will not recreate the service after killing it unless start intents are still
		// pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onSoundRequested(String soundId, long msgId) {
	}

	@Override
	final int getPlayerType() {
		return 1;
	}

	@Override
	final int getPlayerMode() {
		return 2;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set before the notification is built. For a title "Bell", the text becomes
		// "Bell (" plus the playing string plus ")".
		setPlayerState(PlayerState.Playing);
		setNotificationText( getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) +")");
		updateNotification();
	}

	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from API 26, so older versions request focus by stream
		// type.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// focusState changes only when the helper reports success, so a failed request leaves
			// it unchanged and the next call tries again.
			if (focusState != RequestState.GRANTED && audioFocusHelper != null && audioFocusHelper.request(getAudioFocusRequest())) {
				focusState = RequestState.GRANTED;
			}
		} else {
			if (focusState != RequestState.GRANTED && audioFocusHelper != null && audioFocusHelper.request(AudioManager.STREAM_MUSIC)) {
				focusState = RequestState.GRANTED;
			}
		}
	}

	@Override
	final void abandonAudioFocus() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Release is attempted only while GRANTED, and a failed release keeps the state at
			// GRANTED.
			if (focusState == RequestState.GRANTED && audioFocusHelper != null && audioFocusHelper.abandon(getAudioFocusRequest())) {
				focusState = RequestState.NONE;
			}
		} else {
			if (focusState == RequestState.GRANTED && audioFocusHelper != null && audioFocusHelper.abandon()) {
				focusState = RequestState.NONE;
			}
		}
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built lazily and cached so that abandoning focus passes the same request object that was
		// used to gain it. Delayed gain lets focus arrive later, and pausing on duck hands ducking
		// to the listener instead of the system.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}

		return focusRequest;
	}
}
