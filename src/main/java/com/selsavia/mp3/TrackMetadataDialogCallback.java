/*
 * Receives a remote file's tags and shows them in the track info dialog in place of the progress
 * dialog. Title and description always come from the item. When the file could not be read,
 * metadata is null and artist, album and year become empty strings, so nothing from an earlier
 * lookup is left behind.
 */
package com.selsavia.mp3;

final class TrackMetadataDialogCallback
			implements TrackInfoCallback
{
	final Audio446191 audio;
	final AudioItem item;
	
	TrackMetadataDialogCallback(Audio446191 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
    {
    	audio.removeDialog(Audio446191.DIALOG_TRACK_INFO_PROGRESS_ID);
    	Audio446191.refreshTrackInfoViews(audio);
        audio.trackInfoTitle = item.title;

        if (metadata != null)
        {
            // A tag the file lacks arrives as null and is copied as null.
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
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
        audio.showDialog(Audio446191.DIALOG_TRACK_INFO_ID);
    }
}
