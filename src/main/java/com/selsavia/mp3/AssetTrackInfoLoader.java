package com.selsavia.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with the asset's AssetFileDescriptor, which it closes.
 * The callback gets null when the file can't be read.
 */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final TrackInfoCallback callback;
	
	AssetTrackInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
			try {
				fd.close();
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
