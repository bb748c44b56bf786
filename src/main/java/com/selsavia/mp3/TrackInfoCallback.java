package com.selsavia.mp3;

/**
 * Receives a file's tags on the main thread; null when the file could not be read.
 */
interface TrackInfoCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
