/*
 * Reads the stored player type from private preferences; it is STREAM when nothing is stored, and
 * valueOf throws on a stored name that matches no constant.
 */
package com.selsavia.mp3;

import android.content.Context;

final class PodcastPreferences
{
	static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("com.selsavia.mp3.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
