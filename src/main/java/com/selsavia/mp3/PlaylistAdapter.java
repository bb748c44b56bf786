/*
 * Rows are drawn from the playlist's tracks and its player state, plus the cache source's entries
 * for cacheable tracks. Each cache change becomes a full redraw posted to the main thread. Every
 * context menu item takes its MENU_ID as the group and the row position as the item id, so a
 * single choice names both the action and the row.
 */
package com.selsavia.mp3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title, description and state. A tap plays the track; a long press opens the
 * activity's context menu with the player and download entries for that row, then the creator's.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> implements CacheStatusListener
{
	public interface ContextMenuCreator
	{
		void onCreateTrackContextMenu(ContextMenu menu, int itemId);
	}

	public interface TrackClickListener
	{
		void onTrackClicked(int position);
	}

	// Context menu group ids, as the activity numbers them
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_PLAY_TRACK = 14;
	private static final int MENU_ID_PLAY_NOW = 15;
	private static final int MENU_ID_PAUSE_TRACK = 16;
	private static final int MENU_ID_STOP_TRACK = 17;
	private static final int MENU_ID_REPLAY_TRACK = 18;
	private static final int MENU_ID_DELETE_TRACK = 19;

	private final Context context;
	private final ContextMenuCreator menuCreator;
	private final TrackClickListener clickListener;
	/**
	 * Bound to the main looper, so redraws triggered by listener calls from other threads run on
	 * the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private CacheStatusSource cacheSource;
	Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuCreator menuCreator, TrackClickListener clickListener, Playlist playlist)
	{
		this.context = context;
		this.menuCreator = menuCreator;
		this.clickListener = clickListener;
		this.playlist = playlist;
	}

	/**
	 * Redraws every row, since both the number of rows and the current track may differ.
	 */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Rows read each track's cache entry from the source and are redrawn when one changes; null
	 * lets the source go.
	 */
	void setCacheStatusSource(CacheStatusSource source)
	{
		// Detaches this adapter from the old source first, so that source stops posting redraws
		// here.
		if (cacheSource != null)
			cacheSource.setStatusListener(null);
		cacheSource = source;
		if (source != null)
			source.setStatusListener(this);
		// Redraws so rows gain or drop their cache text at once.
		notifyDataSetChanged();
	}

	/**
	 * May come from any thread.
	 */
	@Override
	public void onStatusChanged(String uri, CacheItem.State state)
	{
		// The uri and state go unused: any change redraws every row.
		mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getItemCount()
	{
		// With no playlist there are no rows, so binding and menus only run while a playlist is
		// set.
		return playlist != null ? playlist.getTrackCount() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		// The position lies within getItemCount's range, so getTrack returns a track here.
		AudioItem item = playlist.getTrack(position);
		holder.titleView.setText(item.title);
		holder.descriptionView.setText(item.description);

		// Collects the player text for the current track, then appends the cache text after " · ";
		// for example, a current track that is paused and downloaded shows both strings.
		String state = "";
		if (playlist.isCurrentTrack(position)) {
			if (playlist.playerState == AudioService.State.Playing)
				state = context.getString(R.string.track_state_playing);
			else if (playlist.playerState == AudioService.State.Paused)
				state = context.getString(R.string.track_state_paused);
		}
		CacheItem cacheItem = getCacheItem(item);
		if (cacheItem != null) {
			int cacheText = 0;
			// QUEUED and DOWNLOADING are tested before isDownloaded, and ERROR last, so at most
			// one cache text is shown; other states add none unless the entry counts as
			// downloaded.
			if (cacheItem.state == CacheItem.State.QUEUED)
				cacheText = R.string.track_state_queued;
			else if (cacheItem.state == CacheItem.State.DOWNLOADING)
				cacheText = R.string.track_state_downloading;
			else if (cacheItem.isDownloaded())
				cacheText = R.string.track_state_downloaded;
			else if (cacheItem.state == CacheItem.State.ERROR)
				cacheText = R.string.track_state_error;
			if (cacheText != 0)
				state = state.length() > 0 ? state + " · " + context.getString(cacheText) : context.getString(cacheText);
		}
		holder.stateView.setText(state);
		// Hidden when empty, so a row with no state takes no space for it.
		holder.stateView.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private CacheItem getCacheItem(AudioItem item)
	{
		// A missing source or a non-cacheable track gives null, and the row shows no cache text.
		if (cacheSource == null || !item.isCacheable())
			return null;
		return cacheSource.getItem(item.uri);
	}

	/**
	 * The player entries for the row (play or pause, stop and replay for the current track, play
	 * now for the others) and the download entries of a cacheable track by its cache state.
	 */
	private void addTrackEntries(ContextMenu menu, int position)
	{
		AudioItem item = playlist.getTrack(position);
		if (item == null)
			return;
		// The current track gets Pause while playing and Play otherwise; Stop and Replay appear
		// only while it is playing or paused.
		if (playlist.isCurrentTrack(position)) {
			boolean playing = playlist.playerState == AudioService.State.Playing;
			if (playing)
				menu.add(MENU_ID_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
			else
				menu.add(MENU_ID_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
			if (playing || playlist.playerState == AudioService.State.Paused) {
				menu.add(MENU_ID_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
				menu.add(MENU_ID_REPLAY_TRACK, position, 0, R.string.audio_context_menu_replay);
			}
		} else {
			menu.add(MENU_ID_PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
		}
		if (item.isCacheable()) {
			CacheItem cacheItem = getCacheItem(item);
			// A queued or running download offers Cancel and a downloaded track offers Delete; any
			// other state, or no entry, offers Download and Download and Play.
			if (cacheItem != null && (cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING)) {
				menu.add(MENU_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem != null && cacheItem.isDownloaded()) {
				menu.add(MENU_ID_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(MENU_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(MENU_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			}
		}
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView, descriptionView, stateView;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_item_title);
			descriptionView = (TextView) itemView.findViewById(R.id.track_item_description);
			stateView = (TextView) itemView.findViewById(R.id.track_item_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// Passes the holder's current adapter position as it stands; during a layout change it
			// may be RecyclerView.NO_POSITION.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The adapter's entries go in before the creator's, and both use this row position as
			// their item id.
			int position = getAdapterPosition();
			addTrackEntries(menu, position);
			menuCreator.onCreateTrackContextMenu(menu, position);
		}
	}
}
