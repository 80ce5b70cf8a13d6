/*
 * Receives the looked-up info for an item, dismisses the progress dialog, and fills the title,
 * artist, album, genre and path fields of the Audio279670 instance before showing the track info
 * dialog.
 */
package com.mivorio.dev711926.app765024;

final
class Audio279670TrackInfoListener implements TrackInfoListener {
	private final Audio279670 audio;
	private final AudioItem item;

	Audio279670TrackInfoListener(final Audio279670 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final
	void onTrackInfo(final TrackInfo aTrackInfo) {
		audio.removeDialog(Audio279670.DIALOG_TRACK_INFO_PROGRESS);

		Audio279670.clearPendingInfoTask(audio);

		audio.title = item.title;
		// A null result still shows the dialog, with empty artist, album and genre.
		if (aTrackInfo != null) {
			audio.artist = aTrackInfo.artist;
			audio.album = aTrackInfo.album;
			audio.genre = aTrackInfo.genre;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.shoutcastInfo = "";
		audio.audioPath = item.path;
		Audio279670.resetTrackInfoScroll(audio);
		audio.infoReady = true;
		Audio279670.clearPendingInfoItem(audio);
		audio.showDialog(Audio279670.DIALOG_TRACK_INFO);
	}
}
