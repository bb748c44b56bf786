package com.selsavia.mp3;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index and its order, shuffle and repeat modes.
 */
public class Playlist
{
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum OrderMode { AUTOMATIC }

	/**
	 * MANUAL is a press of next; AUTOMATIC is the end of a track.
	 */
	enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * The manager's thread builds and loads lists under this lock, and sync takes it, so what that
	 * thread wrote is visible to the caller of sync.
	 */
	private static final Object lock = new Object();

	String id, title, sourceClass, folder;
	OrderMode orderMode = OrderMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	long timestamp;
	List<AudioItem> tracks;
	List<Integer> shuffleOrder;
	AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * The current index.
	 */
	int position = -1;

	private Playlist()
	{
	}

	/**
	 * Makes the list that storage loaded.
	 */
	Playlist(PlaylistStorage storage, Context context) throws IOException
	{
		synchronized (lock) {
			try {
				JSONObject json = storage.json;
				id = json.getString("id");
				title = json.optString("title", null);
				sourceClass = json.optString("class", null);
				folder = json.optString("folder", null);
				JSONObject modes = json.getJSONObject("modes");
				orderMode = OrderMode.valueOf(modes.getString("order"));
				shuffleMode = ShuffleMode.valueOf(modes.getString("shuffle"));
				repeatMode = RepeatMode.valueOf(modes.getString("repeat"));
				timestamp = json.getLong("timestamp");
				JSONArray items = json.getJSONArray("tracks");
				tracks = new ArrayList<>(items.length());
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem track = new AudioItem();
					track.uri = item.getString("uri");
					track.title = item.optString("title", null);
					track.description = item.optString("description", null);
					track.artist = item.optString("artist", null);
					track.album = item.optString("album", null);
					track.year = item.optString("year", null);
					track.type = AudioItem.TrackType.valueOf(item.getString("type"));
					tracks.add(track);
				}
				position = json.getInt("current");
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist file", e);
			}
		}
	}

	static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_is_expandable);
	}

	static void sync()
	{
		synchronized (lock) {
			// Taking the lock is the whole work
		}
	}

	int getTrackCount()
	{
		return tracks != null ? tracks.size() : 0;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < getTrackCount();
	}

	AudioItem getTrack(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String getTrackUri(int index)
	{
		AudioItem item = getTrack(index);
		return item != null ? item.uri : null;
	}

	AudioItem getCurrentTrack()
	{
		return getTrack(position);
	}

	int getCurrentIndex()
	{
		return position;
	}

	void setCurrentIndex(int index)
	{
		position = index;
	}

	boolean isCurrentTrack(int index)
	{
		return isValidIndex(index) && index == position;
	}

	boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < getTrackCount(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * The order tracks play in: shuffleOrder while shuffling, else the list's own.
	 */
	private List<Integer> getPlayOrder()
	{
		int count = getTrackCount();
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != count)
				shuffle();
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track in play order and returns its index. The end of a track repeats it
	 * under ONE_TRACK. Past the last track ALL_TRACKS starts again; otherwise -1 is returned and the
	 * index stays.
	 */
	int next(AdvanceType type)
	{
		int count = getTrackCount();
		if (count == 0)
			return -1;
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position))
			return position;
		List<Integer> order = getPlayOrder();
		int at = order.indexOf(position);
		if (at + 1 < count)
			position = order.get(at + 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			position = order.get(0);
		else
			return -1;
		return position;
	}

	/**
	 * Moves to the previous track in play order and returns its index. Before the first track
	 * ALL_TRACKS goes round to the last; otherwise the first track stays.
	 */
	int previous()
	{
		int count = getTrackCount();
		if (count == 0)
			return -1;
		List<Integer> order = getPlayOrder();
		int at = order.indexOf(position);
		if (at > 0)
			position = order.get(at - 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			position = order.get(count - 1);
		else
			position = order.get(0);
		return position;
	}

	private JSONObject toJson() throws JSONException
	{
		JSONObject modes = new JSONObject();
		modes.put("order", orderMode.name());
		modes.put("shuffle", shuffleMode.name());
		modes.put("repeat", repeatMode.name());
		JSONArray items = new JSONArray();
		for (int i = 0; i < getTrackCount(); i++) {
			AudioItem track = tracks.get(i);
			JSONObject item = new JSONObject();
			item.put("uri", track.uri);
			item.put("title", track.title);
			item.put("description", track.description);
			item.put("artist", track.artist);
			item.put("album", track.album);
			item.put("year", track.year);
			item.put("type", track.type.name());
			items.put(item);
		}
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("class", sourceClass);
		json.put("folder", folder);
		json.put("modes", modes);
		json.put("timestamp", timestamp);
		json.put("current", position);
		json.put("tracks", items);
		return json;
	}

	/**
	 * Builds a list from what a screen knows of it.
	 */
	static class Builder
	{
		enum LoadState { LOADING, CANCELLED, DONE }

		String listId;
		LoadState loadState;
		List<AudioItem> tracks;
		long timestamp;
		OrderMode orderMode;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		String className;
		private final Context context;

		Builder(Context context)
		{
			this.context = context;
		}

		Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = listId;
			playlist.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
			playlist.sourceClass = className;
			playlist.orderMode = orderMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = timestamp;
			playlist.tracks = tracks;
			return playlist;
		}
	}

	/**
	 * Expands a list from the four track arrays, on the playlist manager's thread; cancel may come
	 * from another thread. The source class, current index, order mode and folder are carried over
	 * from the placeholder.
	 */
	static class PlaylistBuilder
	{
		enum BuildState { PENDING, BUILDING, BUILT, CANCELLED }

		volatile BuildState state = BuildState.PENDING;
		final String id, title;
		String sourceClass;
		int position = -1;
		OrderMode orderMode;
		String folder;
		private List<AudioItem> tracks;

		PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		void cancel()
		{
			state = BuildState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == BuildState.CANCELLED;
		}

		/**
		 * The arrays must all be present and of one length, or no tracks are added; every type
		 * must name a TrackType constant.
		 */
		PlaylistBuilder addTracks(String files[], String titles[], String descriptions[], String types[])
		{
			if (!isCancelled())
				state = BuildState.BUILDING;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				tracks = new ArrayList<>(files.length);
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.TrackType.valueOf(types[i]);
					tracks.add(itemBuilder.build());
				}
			}
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		Playlist build()
		{
			synchronized (lock) {
				if (isCancelled())
					return null;
				Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.title = title;
				playlist.sourceClass = sourceClass;
				playlist.orderMode = orderMode != null ? orderMode : OrderMode.AUTOMATIC;
				playlist.folder = folder;
				playlist.position = position;
				playlist.timestamp = System.currentTimeMillis();
				playlist.tracks = tracks;
				state = BuildState.BUILT;
				return playlist;
			}
		}
	}

	/**
	 * Reads and writes a list's file, app-private, as JSON.
	 */
	static class PlaylistStorage
	{
		enum StorageState { LOADING, SAVING, SAVED, FAILED, CANCELLED }

		volatile StorageState state;
		long timestamp;
		private JSONObject json;
		private Playlist playlist;

		PlaylistStorage()
		{
		}

		PlaylistStorage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == StorageState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException for a file that
		 * is not a playlist. A cancel during the read leaves the file unparsed.
		 */
		void load(Context context, String filename) throws IOException
		{
			state = StorageState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte buffer[] = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled())
					bytes.write(buffer, 0, count);
			} finally {
				in.close();
			}
			if (isCancelled())
				return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = StorageState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			// The loaded list matches its file
			state = StorageState.SAVED;
		}

		void write(DataOutputStream out) throws IOException
		{
			try {
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
