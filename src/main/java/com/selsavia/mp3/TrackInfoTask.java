package com.selsavia.mp3;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. The activity keeps whichever one runs in a single field and
 * cancels it; a cancelled loader reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	
	interface OnAvailableListener {
		/**
		 * trackInfo is null when error is set. html is the page read, or on an error the address
		 * that failed.
		 */
		void trackInfoAvailable(TrackInfo trackInfo, String html, Throwable error);
	}
}
