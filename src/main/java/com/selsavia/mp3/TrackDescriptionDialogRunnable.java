/*
 * Swaps the progress dialog for the track info dialog when an item's only details are its title
 * and description. Artist, album, year and SHOUTcast fields are reset to empty strings, so nothing
 * from an earlier lookup shows, and the shown flag is set before the dialog opens.
 */
package com.selsavia.mp3;

final class TrackDescriptionDialogRunnable
			implements Runnable
{
	final Audio446191 audio;
	final AudioItem item;
	
	TrackDescriptionDialogRunnable(Audio446191 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
    	audio.removeDialog(Audio446191.DIALOG_TRACK_INFO_PROGRESS_ID);
        Audio446191.refreshTrackInfoViews(audio);
        Audio446191.updateTrackInfoLayout(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio446191.clearTrackInfoLoading(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio446191.DIALOG_TRACK_INFO_ID);
    }
}
