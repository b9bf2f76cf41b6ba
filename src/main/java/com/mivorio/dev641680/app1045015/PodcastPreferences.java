/*
 * Reads the player mode from the app's default shared preferences, falling back to STREAM when
 * none is stored.
 */
package com.mivorio.dev641680.app1045015;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {
	static final String PLAYER_MODE = "PLAYER_MODE";

	private PodcastPreferences() {
	}

	public static PlayerMode getPlayerMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_MODE, PlayerMode.STREAM.name());
		// valueOf throws when the stored name matches no PlayerMode constant.
		return PlayerMode.valueOf(mode);
	}
}
