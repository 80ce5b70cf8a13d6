package com.mivorio.dev711926.app765024;

final
class Audio279670Closure17 implements TrackInfoListener {
	private final Audio279670 audio;
	private final AudioItem item;

	Audio279670Closure17(final Audio279670 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final
	void onTrackInfo(final TrackInfo aTrackInfo) {
		audio.removeDialog(3);

		Audio279670.access$5100(audio);

		audio.title = item.title;
		if (aTrackInfo != null) {
			audio.artist = aTrackInfo.artist;
			audio.album = aTrackInfo.album;
			audio.genre = aTrackInfo.genre;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.url = "";
		audio.audioPath = item.path;
		Audio279670.access$4900(audio);
		audio.infoReady = true;
		Audio279670.access$5300(audio);
		audio.showDialog(2);
	}
}
