package com.selsavia.mp3;

final class Audio446191$17
			implements TrackInfoCallback
{
	final Audio446191 audio;
	final AudioItem item;
	
	Audio446191$17(Audio446191 a, AudioItem item)
	{
		audio = a;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo)
    {
    	audio.removeDialog(3);
    	Audio446191.refreshTrackInfoViews(audio);
        audio.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio446191.clearTrackInfoLoading(audio);
        audio.showingTrackInfo = true;
        Audio446191.updateTrackInfoLayout(audio);
        audio.showDialog(2);
    }
}
