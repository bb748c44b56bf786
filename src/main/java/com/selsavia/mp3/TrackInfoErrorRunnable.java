/*
 * Closes the track info progress dialog and tells the user with a long toast that the track info
 * could not be fetched.
 */
package com.selsavia.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
		implements Runnable
{
	final Audio446191 audio;
	
	TrackInfoErrorRunnable(Audio446191 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio446191.DIALOG_TRACK_INFO_PROGRESS_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
