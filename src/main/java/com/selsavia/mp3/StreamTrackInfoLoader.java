package com.selsavia.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its URI. The callback gets null when the file
 * can't be read.
 */
class StreamTrackInfoLoader extends TrackInfoTask<String, TrackMetadata> {
	private final TrackInfoCallback callback;
	
	StreamTrackInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackMetadata doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers variant is the one that takes a network address
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onMetadataLoaded(metadata);
	}
}
