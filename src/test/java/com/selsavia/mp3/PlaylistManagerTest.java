/*
 * Checks the playlist manager service, which expands the shipped track arrays into a saved
 * playlist file, loads that file again while it is fresh, and reports failures as local
 * broadcasts. Tests either start the app through Host, so the activity's own start, stop and
 * restart send LOAD or EXPAND, or send those intents directly and collect the replies with listen.
 * save rewrites the file with a chosen timestamp and first title, and load reads it back through
 * PlaylistStorage, so a test can date the file and see what the manager makes of it. Some tests
 * write the stored status or preferred modes into shared preferences first.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * The file the manager saves and loads; every test here except storageWritesAndLoadsAList uses
	 * it.
	 */
	private static final String FILE = "Audio446191_playlist.json";
	/**
	 * Shared start of the manager's action and broadcast names.
	 */
	private static final String PREFIX = "com.selsavia.mp3.Audio446191.PlaylistManager.";
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void firstStartExpandsTheArraysAndSavesThem() throws Exception
	{
		Host host = Host.start();
		// After the first start the stored status is SAVED and the file holds four tracks, the
		// last a live stream.
		assertEquals(PlaylistStatus.SAVED, Audio446191_PlaylistManager.getStatus(host.activity));
		Playlist saved = load();
		assertEquals(4, saved.getTrackCount());
		assertEquals("Live Radio", saved.getTrack(3).title);
		assertEquals(AudioItem.TrackType.LIVE_STREAM, saved.getTrack(3).type);
	}

	@Test
	public void aStartWithinADayLoadsTheSavedFileWithThePreferredModes() throws Exception
	{
		// The first Host writes the file; closing it and settling lets save rewrite it before the
		// next start.
		stopped(Host.start());
		// Dated one second ago, well within the one-day limit, so the next start loads it and
		// shows Saved Tone.
		save(-1000L, "Saved Tone");
		// The activity's preferences ask for all-tracks repeat and shuffle, which the loaded list
		// is expected to take up.
		context.getSharedPreferences("com.selsavia.mp3.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();

		Host host = Host.start();
		assertEquals("Saved Tone", title(host, 0));
		Playlist playlist = Audio446191_PlaylistManager.getCurrentPlaylist();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
	}

	@Test
	public void aFileOlderThanADayOrFromTheFutureIsStaleAndExpandedAnew() throws Exception
	{
		stopped(Host.start());
		// 25 hours back is past the 86400000 ms limit, so the start expands the arrays again and
		// row 0 is Morning Tone once more.
		save(-25 * 3600 * 1000L, "Old Tone");
		Host host = Host.start();
		assertEquals("Morning Tone", title(host, 0));

		// A file dated an hour ahead is also stale: the LOAD replies PLAYLIST_NOT_LOADED with
		// status STALE.
		save(3600 * 1000L, "Future Tone");
		List<Intent> replies = listen(host);
		host.activity.startService(new Intent(PREFIX + "action.LOAD", null, context, Audio446191_PlaylistManager.class)
				.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", FILE));
		host.settle();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", replies.get(0).getAction());
		assertEquals("STALE", replies.get(0).getStringExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner() throws Exception
	{
		Host host = Host.start();
		MenuBuilder menu = new MenuBuilder(host.activity);
		host.activity.onCreateOptionsMenu(menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Deleting the file lets the test see refresh write it again.
		context.deleteFile(FILE);

		// While the refresh runs the menu item carries an action view; settling clears it once the
		// file exists.
		host.activity.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		host.settle();
		assertNull(refresh.getActionView());
		assertTrue(new File(context.getFilesDir(), FILE).exists());
	}

	@Test
	public void cancelStopsALoadOrAnExpansionAndIsReported() throws Exception
	{
		Host host = Host.start();
		List<Intent> replies = listen(host);
		// The test expects a CANCEL sent ahead of a LOAD and an EXPAND to cancel both, reported in
		// that order, the expansion on the ERROR broadcast.
		host.activity.startService(new Intent(PREFIX + "action.CANCEL", null, context, Audio446191_PlaylistManager.class));
		host.activity.startService(Audio446191_PlaylistManager.createLoadIntent(context, FILE));
		host.activity.startService(new Intent(PREFIX + "action.EXPAND", null, context, Audio446191_PlaylistManager.class));
		host.settle();
		assertEquals("CANCELLED_LOADING", replies.get(0).getStringExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS"));
		assertEquals("CANCELLED_EXPANDING", replies.get(1).getStringExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS"));
		assertEquals(PREFIX + "broadcast.ERROR", replies.get(1).getAction());
	}

	@Test
	public void aBadFileOrAMissingFilenameReportsItsStatus() throws Exception
	{
		Host host = Host.start();
		List<Intent> replies = listen(host);
		// A file that is not a playlist makes the load fail with ERROR_LOADING on
		// PLAYLIST_NOT_LOADED.
		try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{not a playlist".getBytes("UTF-8"));
		}
		host.activity.startService(Audio446191_PlaylistManager.createLoadIntent(context, FILE));
		// An empty filename also gives ERROR_LOADING, but on the ERROR broadcast instead.
		host.activity.startService(Audio446191_PlaylistManager.createLoadIntent(context, ""));
		host.settle();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", replies.get(0).getAction());
		assertEquals("ERROR_LOADING", replies.get(0).getStringExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS"));
		assertEquals(PREFIX + "broadcast.ERROR", replies.get(1).getAction());
		assertEquals("ERROR_LOADING", replies.get(1).getStringExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void onStopSavesTheListUnlessTheManagerIsExpanding() throws Exception
	{
		Host host = Host.start();
		// Tapping row 2 and then stopping the activity saves the list, so the file's current index
		// is 2.
		host.row(2).performClick();
		host.controller.pause().stop();
		host.settle();
		assertEquals(2, load().getCurrentIndex());

		host.controller.restart().start().resume();
		host.settle();
		// With the stored status EXPANDING, onStop sends nothing; no settle runs before the check,
		// so a queued intent would still be there.
		context.getSharedPreferences("com.selsavia.mp3.Audio446191.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", "EXPANDING").commit();
		host.controller.pause().stop();
		assertNull(host.app.getNextStartedService());
	}

	@Test
	public void onRestartExpandsOrReloadsByTheStoredStatus()
	{
		Host host = Host.start();
		host.controller.pause().stop();
		host.settle();
		// restart alone, without settle, leaves the LOAD in the queue to inspect; its max age is
		// 86400000 ms, one day.
		host.controller.restart();
		Intent load = host.app.getNextStartedService();
		assertEquals(PREFIX + "action.LOAD", load.getAction());
		assertEquals(86400000L, load.getLongExtra("com.selsavia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		host.settle();

		host.controller.pause().stop();
		host.settle();
		// With status EXPANDED the restart sends EXPAND instead of LOAD.
		context.getSharedPreferences("com.selsavia.mp3.Audio446191.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", "EXPANDED").commit();
		host.controller.restart();
		assertEquals(PREFIX + "action.EXPAND", host.app.getNextStartedService().getAction());
	}

	@Test
	public void storageWritesAndLoadsAList() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Tones");
		builder.sourceClass = "com.selsavia.mp3.Audio446191";
		builder.position = 1;
		// Two tracks given as parallel arrays of source, title, description and type.
		Playlist playlist = builder.addTracks(new String[] { "a.mp3", "http://localhost:8765/live" }, new String[] { "A", "Live" },
				new String[] { "first", "stream" }, new String[] { "ASSET", "LIVE_STREAM" }).build();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE))) {
			new Playlist.PlaylistStorage(playlist).write(out);
		}
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(context, "list.json");
		Playlist loaded = new Playlist(storage, context);
		// The round trip keeps timestamp, tracks, source class, position and repeat mode, and
		// isSameAs holds against the original.
		assertEquals(playlist.timestamp, storage.timestamp);
		assertEquals(playlist.tracks, loaded.tracks);
		assertEquals("com.selsavia.mp3.Audio446191", loaded.sourceClass);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertTrue(loaded.isSameAs(playlist));
	}

	/**
	 * Writes the shipped list to the playlist file, dated offset ms from now, with its first title
	 * replaced.
	 */
	private void save(long offset, String firstTitle) throws Exception
	{
		Playlist playlist = load();
		// offset is in milliseconds from now: negative dates the file in the past, positive in the
		// future.
		playlist.timestamp = System.currentTimeMillis() + offset;
		playlist.tracks.get(0).title = firstTitle;
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE))) {
			new Playlist.PlaylistStorage(playlist).write(out);
		}
	}

	private static void stopped(Host host)
	{
		// Closes the activity fully and settles, so whatever its stop sends has run before the
		// test touches the file.
		host.controller.pause().stop().destroy();
		host.settle();
	}

	private Playlist load() throws Exception
	{
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(context, FILE);
		return new Playlist(storage, context);
	}

	private static String title(Host host, int index)
	{
		return ((TextView) host.row(index).findViewById(R.id.track_item_title)).getText().toString();
	}

	private List<Intent> listen(Host host)
	{
		final List<Intent> replies = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Collects every PLAYLIST_NOT_LOADED and ERROR broadcast in arrival order, so tests can
		// index replies by the order of their requests.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent)
			{
				replies.add(intent);
			}
		}, filter);
		return replies;
	}
}
