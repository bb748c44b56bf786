package com.selsavia.mp3;

import android.media.MediaMetadataRetriever;

/**
 * A file's artist, album and year tags. A missing tag is null.
 */
class TrackMetadata {
	String artist, album, year;
	
	/**
	 * Reads the tags of the retriever's data source, which must be set.
	 */
	TrackMetadata(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
