package com.mivorio.dev711926.app765024;

import android.widget.Toast;

final
class Audio279670Closure19 implements Runnable {
	private final Audio279670 audio;

	Audio279670Closure19(final Audio279670 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast
			.makeText(audio,
					  R.string.unable_to_get_track_info,
					  1)
			.show();
	}
}
