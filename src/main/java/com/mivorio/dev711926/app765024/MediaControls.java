package com.mivorio.dev711926.app765024;

import android.media.MediaPlayer;

/**
 * The controls of a prepared MediaPlayer that depend on what is being played.
 */
public class MediaControls {

	public enum Command {
		SEEK_TO
	}

	private final MediaPlayer player;

	public MediaControls(MediaPlayer player) {
		this.player = player;
	}

	// A live stream has no duration, so it can't seek.
	public boolean isCommandSupported(Command command) {
		return command == Command.SEEK_TO && player.getDuration() > 0;
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}
}
