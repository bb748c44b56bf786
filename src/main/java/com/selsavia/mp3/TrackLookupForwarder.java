/*
 * Passes the outcome of a track lookup for one AudioItem to its Audio446191: track info goes to
 * onTrackInfoLoaded, and codes -3 or -1 store the message in lastBadHtml.
 */
package com.selsavia.mp3;

final class TrackLookupForwarder
				implements StreamMetadataLoader.TrackLookupListener
{
	final Audio446191 audio;
	final AudioItem item;
	
	TrackLookupForwarder(Audio446191 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.onTrackInfoLoaded(item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		if (code == -3 || code == -1)
            audio.lastBadHtml = message;
	}
}
