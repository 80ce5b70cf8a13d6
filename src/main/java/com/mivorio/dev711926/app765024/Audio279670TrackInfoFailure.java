/*
 * Handles a failed track info lookup by removing the progress dialog and showing a long toast that
 * says the information is unavailable.
 */
package com.mivorio.dev711926.app765024;

import android.widget.Toast;

final
class Audio279670TrackInfoFailure implements Runnable {
	private final Audio279670 audio;

	Audio279670TrackInfoFailure(final Audio279670 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio279670.DIALOG_TRACK_INFO_PROGRESS);
		Toast
			.makeText(audio,
					  R.string.unable_to_get_track_info,
					  Toast.LENGTH_LONG)
			.show();
	}
}
