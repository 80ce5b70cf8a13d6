/*
 * Shows the track info dialog for an item using only its title and path. It first dismisses the
 * progress dialog and clears the pending info task and item, then blanks the artist, album, genre
 * and stream info fields.
 */
package com.mivorio.dev711926.app765024;

final
class Audio279670BasicTrackInfo implements Runnable {
	private final Audio279670 audio;
	private final AudioItem item;

	Audio279670BasicTrackInfo(final Audio279670 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio279670.DIALOG_TRACK_INFO_PROGRESS);

		Audio279670.clearPendingInfoTask(audio);

		Audio279670.clearPendingInfoItem(audio);
		audio.title = item.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.shoutcastInfo = "";
		audio.audioPath = item.path;
		Audio279670.resetTrackInfoScroll(audio);
		audio.infoReady = true;
		audio.showDialog(Audio279670.DIALOG_TRACK_INFO);
	}
}
