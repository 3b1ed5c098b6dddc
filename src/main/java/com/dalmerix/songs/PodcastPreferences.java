/*
 * Always reports PlayerType.STREAM and never reads the context.
 */
package com.dalmerix.songs;

import android.content.Context;

final class PodcastPreferences {
	/**
	 * The audio screens only stream; no setting offers another player.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
