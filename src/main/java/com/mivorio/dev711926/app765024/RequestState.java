package com.mivorio.dev711926.app765024;

/**
 * Whether the audio focus is held.
 */
public enum RequestState {
	/**
	 * Audio focus is held; NONE means it is not held.
	 */
	GRANTED,
	NONE
}
