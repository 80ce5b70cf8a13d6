package com.mivorio.dev711926.app765024;

import com.mivorio.dev711926.app765024.MetadataFetchTask.TrackLookupListener;

final
class Audio279670Closure16 implements TrackLookupListener {
	private final Audio279670 audio;
	private final AudioItem item;

	Audio279670Closure16(final Audio279670 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata m) {
		Audio279670.access$3100(audio, item, m);
	}

	@Override
	public final
	void onFetchStatus(final String aMessage, final int aErrorCode) {
		switch (aErrorCode) {
			case -3:
			case -1:
				audio.lookupError = aMessage;
				break;
			default:
				break;
		}
	}
}
