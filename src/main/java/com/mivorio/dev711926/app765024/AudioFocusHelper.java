/*
 * Wraps the AudioManager for one AudioService. Requests and releases can use an AudioFocusRequest
 * or this helper as the listener, and each call returns whether the manager answered granted. As
 * listener, it clears the service's focusState on a permanent loss and pauses playing audio on any
 * loss.
 */
package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an AudioService, and pauses the service when the focus is lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	public AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean request(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * This form registers the helper itself, so focus changes come to onAudioFocusChange.
	 */
	public boolean request(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandon(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandon() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a permanent loss resets focusState, so the next play asks for focus again.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			service.focusState = RequestState.NONE;
		}
		// Negative codes are the loss kinds (permanent, transient and may-duck). pause(false)
		// leaves focusState as it is.
		if (focusChange < 0 && service.isPlaying()) {
			service.pause(false);
		}
	}
}
