/*
 * Relays one metadata lookup for a single audio item: fetched metadata goes to
 * Audio279670.showTrackInfoFor with the stored audio and item, while a network or bad-HTML failure
 * records the failing URL in audio.lastBadHtml.
 */
package com.mivorio.dev711926.app765024;

import com.mivorio.dev711926.app765024.MetadataFetchTask.TrackLookupListener;

final
class Audio279670MetadataListener implements TrackLookupListener {
	private final Audio279670 audio;
	private final AudioItem item;

	Audio279670MetadataListener(final Audio279670 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata aMetadata) {
		Audio279670.showTrackInfoFor(audio, item, aMetadata);
	}

	@Override
	public final
	void onFetchStatus(final String aUrl, final int aErrorCode) {
		switch (aErrorCode) {
			case MetadataFetchTask.ERROR_NETWORK:
			case MetadataFetchTask.ERROR_BAD_HTML:
				audio.lastBadHtml = aUrl;
				break;
			// Any other status code leaves lastBadHtml unchanged.
			default:
				break;
		}
	}
}
