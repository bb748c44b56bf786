package com.selsavia.mp3;

import android.os.Handler;

/**
 * Runs a runnable every interval while running is set.
 */
final class Blinker
{
	final Handler handler = new Handler();
	final Runnable runnable;
	long interval = 500L;
	boolean running;

	Blinker(final Runnable blink)
	{
		runnable = new Runnable() {
			@Override
			public void run()
			{
				blink.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
