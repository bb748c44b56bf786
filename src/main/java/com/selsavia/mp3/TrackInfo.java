package com.selsavia.mp3;

/**
 * What a SHOUTcast server's status page tells about a stream. empty() is one shared instance that
 * stands for "no info"; callers compare it by reference.
 */
class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");
	
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String songTitle;
	
	/**
	 * The arguments come in the order of the status page's fields. A null song title is kept as "".
	 */
	TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}
	
	static TrackInfo empty() {
		return EMPTY;
	}
	
	/**
	 * Never null; "" when the server names no song.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
