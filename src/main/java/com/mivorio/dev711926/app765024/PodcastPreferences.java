/*
 * Reads the chosen PlayerType from the package's default-named preferences file, falling back to
 * STREAM when none is stored.
 */
package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

	static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() { }

	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
