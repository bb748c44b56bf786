package com.selsavia.mp3;

/**
 * Forwards track lookup results for one item to the activity. Only error codes -3 and -1 keep the
 * message, in lastBadHtml.
 */
final class Audio446191$16
				implements StreamMetadataLoader.TrackLookupListener
{
	final Audio446191 audio;
	final AudioItem item;
	
	Audio446191$16(Audio446191 audio, AudioItem item)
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
	public final void onError(String message, int iden)
	{
		if (iden == -3 || iden == -1)
            audio.lastBadHtml = message;
	}
}
