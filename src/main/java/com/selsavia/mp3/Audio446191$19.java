package com.selsavia.mp3;

import android.widget.Toast;

final class Audio446191$19
		implements Runnable
{
	final Audio446191 audio;
	
	Audio446191$19(Audio446191 a)
	{
		audio = a;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
        // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
