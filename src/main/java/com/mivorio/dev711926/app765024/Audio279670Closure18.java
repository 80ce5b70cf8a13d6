package com.mivorio.dev711926.app765024;

final
class Audio279670Closure18 implements Runnable {
	private final Audio279670 audio;
	private final AudioItem item;

	Audio279670Closure18(final Audio279670 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio279670.access$5100(audio);

		Audio279670.access$5300(audio);
		audio.title = item.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.url = "";
		audio.audioPath = item.path;
		Audio279670.access$4900(audio);
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
