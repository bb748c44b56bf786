/*
 * Drives the player service through the launcher activity on Robolectric. Each test starts a fresh
 * Host, taps rows, buttons or menu items, lets the app settle, then checks both the service and
 * the views. The tests move the clock forward with idle, so track positions and the blink of the
 * paused time follow simulated milliseconds. click and idle settle after acting, so the service,
 * activity and broadcasts have caught up before any assert. The last two tests send a PLAY while
 * the service has no playlist, carrying a pending load intent for the playlist manager.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player does for the screen as the launcher opens it, then its state changes, its errors
 * and a download-and-play request that has to wait for its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The playlist id that sendDownloadedPlay puts in its PLAY; the waiting-play tests check that
	 * the service ends up on a list with this id.
	 */
	private static final String LIST_ID = "Audio446191/playlist_871365_757457_446191";

	@Test
	public void tappingARowPlaysIt()
	{
		Host h = Host.start();
		h.row(0).performClick();
		h.settle();
		// Advancing 3500 ms into the 10 s track puts the position at 3500, so progress / 1000
		// gives 3 and the current time reads 0:03.
		idle(h, 3500);
		assertEquals("Morning Tone", text(h, R.id.track_title));
		assertTrue(visible(h, R.id.pause));
		assertFalse(visible(h, R.id.play));
		// TRACK_MILLIS is 10000 ms, which the total time label shows as 0:10.
		assertEquals("0:10", text(h, R.id.time_total));
		SeekBar seekBar = (SeekBar) h.activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// The seek bar's range is the track length in milliseconds, so its progress is the
		// position in ms.
		assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
		assertEquals(3, seekBar.getProgress() / 1000);
		assertEquals("0:03", text(h, R.id.time_current));
	}

	@Test
	public void pauseAndPlayButtonsWithTheTimeBlinkingWhilePaused()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		h.row(1).performClick();
		h.settle();
		idle(h, 2000);
		click(h, R.id.pause);
		// Kept so the test can check that resuming does not move the position backwards.
		int paused = s.getCurrentPosition();
		assertTrue(s.isPaused());
		assertTrue(visible(h, R.id.play));
		// 500 ms into the pause the current time is expected hidden, and after another 500 ms
		// shown again, so it toggles every half second.
		idle(h, 500);
		assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.time_current).getVisibility());
		idle(h, 500);
		assertTrue(visible(h, R.id.time_current));
		idle(h, 500);
		click(h, R.id.play);
		assertTrue(s.isPlaying());
		assertEquals("Evening Tone", s.getTrackTitle());
		// After play the position is only required to be at or past the paused one, not equal to
		// it.
		assertTrue(s.getCurrentPosition() >= paused);
		assertTrue(visible(h, R.id.pause));
		assertTrue(visible(h, R.id.time_current));
	}

	@Test
	public void prevAndNextGoThroughThePlayerOrMoveTheRow()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		h.row(0).performClick();
		h.settle();
		// From row 0, next plays row 1 (Evening Tone) and prev goes back to row 0.
		click(h, R.id.next);
		assertEquals("Evening Tone", text(h, R.id.track_title));
		assertTrue(s.isPlaying());
		click(h, R.id.prev);
		assertEquals("Morning Tone", s.getCurrentItem().title);

		// The player on another list: the buttons only move this list's current row
		Playlist other = new Playlist.Builder(h.activity).build();
		// A list whose id differs from the shown one, so the player's list no longer matches the
		// screen's.
		other.id = "other";
		s.setPlaylist(other);
		// The adapter's playlist is the list on screen, whose current row the buttons move while
		// the player is elsewhere.
		Playlist shown = ((PlaylistAdapter) ((RecyclerView) h.activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		click(h, R.id.next);
		click(h, R.id.next);
		// Two nexts from row 0 reach index 2 on the shown list, while the player's own track stays
		// Morning Tone.
		assertEquals(2, shown.getCurrentIndex());
		assertEquals("Morning Tone", s.getCurrentItem().title);
	}

	@Test
	public void stopInTheMenu()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		h.row(0).performClick();
		h.settle();
		idle(h, 1500);
		shadowOf(h.activity).clickMenuItem(R.id.stop);
		h.settle();
		assertTrue(s.isStopped());
		// A stopped player reports -1 as its position, and the time label falls back to 0:00.
		assertEquals(-1, s.getCurrentPosition());
		assertEquals("", text(h, R.id.track_title));
		assertEquals("0:00", text(h, R.id.time_current));
		assertTrue(visible(h, R.id.play));
		// The stop is also recorded on the playlist's playerState, not only on the service.
		assertEquals(AudioService.State.Stopped, s.getPlaylist().playerState);
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		h.row(0).performClick();
		h.settle();
		SeekBar seekBar = (SeekBar) h.activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 6000 ms (fromUser true); the service then reads 6 s
		// and the label 0:06.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		h.settle();
		assertEquals(6, s.getCurrentPosition() / 1000);
		assertEquals("0:06", text(h, R.id.time_current));
	}

	@Test
	public void aTracksEndMovesOnByTheRepeatMode()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		h.row(0).performClick();
		h.settle();
		// Idling one whole track length lets row 0 end, and with the starting repeat mode the
		// player moves on to row 1.
		idle(h, Host.TRACK_MILLIS);
		assertEquals("Evening Tone", s.getCurrentItem().title);
		click(h, R.id.indicator_repeat); // one track
		// With one-track repeat the ended track starts again: still Evening Tone, still playing.
		idle(h, Host.TRACK_MILLIS);
		assertEquals("Evening Tone", text(h, R.id.track_title));
		assertTrue(s.isPlaying());
		click(h, R.id.indicator_repeat); // all tracks
		// Row 3 is the last of the four rows; under all-tracks repeat its end wraps to row 0.
		h.row(3).performClick();
		h.settle();
		idle(h, Host.TRACK_MILLIS);
		assertEquals("Morning Tone", s.getCurrentItem().title);
		click(h, R.id.indicator_repeat); // off
		h.row(3).performClick();
		h.settle();
		// With repeat off the last row's end stops the player and leaves the current index on 3.
		idle(h, Host.TRACK_MILLIS);
		assertTrue(s.isStopped());
		assertEquals(3, s.getPlaylist().getCurrentIndex());
	}

	@Test
	public void stateChangesAreBroadcastAndKeptInThePlaylist()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		final List<String> states = new ArrayList<>();
		// Listens on the local broadcast manager for the service's state broadcasts, collecting
		// each state extra in arrival order.
		IntentFilter filter = new IntentFilter("com.selsavia.mp3.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(h.activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getStringExtra("com.selsavia.mp3.extra.STATE"));
			}
		}, filter);
		h.row(0).performClick();
		h.settle();
		h.row(2).performClick();
		h.settle();
		// Row 2 is the remote track served by the stub radio server, so the player reports
		// streaming.
		assertTrue(s.isStreaming());
		// Pause is clicked twice and stop chosen twice, yet the expected list holds one Paused and
		// one Stopped, so a repeat sends no second broadcast.
		click(h, R.id.pause);
		click(h, R.id.pause);
		assertEquals(AudioService.State.Paused, s.getPlaylist().playerState);
		shadowOf(h.activity).clickMenuItem(R.id.stop);
		shadowOf(h.activity).clickMenuItem(R.id.stop);
		h.settle();
		// Each track start is broadcast as Preparing then Playing, so the two taps give four
		// entries before the pause and stop.
		assertEquals("[Preparing, Playing, Preparing, Playing, Paused, Stopped]", states.toString());
		assertFalse(s.hasActiveTrack());
		assertEquals(AudioService.State.Stopped, s.getPlaylist().playerState);
	}

	@Test
	public void playerErrorsStopAndShowTheirMessage() throws Exception
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		// Every source keeps the 10 s length, and only the remote track gets an IO error scheduled
		// 2000 ms in.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
			if (source.equals(DataSource.toDataSource("http://localhost:8765/remote.mp3")))
				info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
		// Opening the live stream throws, covering a source that fails before it ever plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("unreachable"));
		// An error while playing
		h.row(2).performClick();
		h.settle();
		assertTrue(s.isPlaying());
		// 2500 ms passes the error at 2000, so the player has stopped and the title shows the
		// error text with the track's name.
		idle(h, 2500);
		assertTrue(s.isStopped());
		assertEquals("Unable to play Remote Tone", text(h, R.id.track_title));
		assertTrue(visible(h, R.id.play));
		// A source that can't be opened
		h.row(3).performClick();
		h.settle();
		assertTrue(s.isStopped());
		assertEquals("Unable to play Live Radio", text(h, R.id.track_title));
		assertEquals(AudioService.State.Stopped, s.getPlaylist().playerState);
	}

	@Test
	public void aPlayWaitingForItsListPlaysOnceTheManagerLoadsIt()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		// With no playlist the PLAY cannot be served at once; it has to wait for the list its
		// pending intent loads.
		s.setPlaylist(null);
		sendDownloadedPlay(h, 1);
		assertTrue(s.isPlaying());
		assertEquals(LIST_ID, s.getPlaylist().id);
		assertEquals("Evening Tone", s.getCurrentItem().title);
	}

	@Test
	public void aPlayWaitingForItsListPlaysOnceTheManagerExpandsIt()
	{
		Host h = Host.start();
		AudioService s = h.service(AudioService.class);
		s.setPlaylist(null);
		// Removing the saved file makes the load fail, so the list has to be expanded anew before
		// index 2 plays.
		h.activity.deleteFile("Audio446191_playlist.json");
		sendDownloadedPlay(h, 2);
		assertTrue(s.isPlaying());
		assertEquals(LIST_ID, s.getPlaylist().id);
		assertEquals("Remote Tone", s.getCurrentItem().title);
	}

	/**
	 * The PLAY that "download and play" leaves with the cache service, sent as its download ends.
	 */
	private static void sendDownloadedPlay(Host h, int index)
	{
		Context context = h.activity;
		// Index and playlist id choose the track; the load intent rides along as a PendingIntent
		// (request code 1, no flags) to get the list from the playlist manager.
		Intent play = new Intent("com.selsavia.mp3.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.selsavia.mp3.extra.TRACK_INDEX", index);
		play.putExtra("com.selsavia.mp3.extra.PLAYLIST_ID", LIST_ID);
		Intent load = Audio446191_PlaylistManager.createLoadIntent(context, "Audio446191_playlist.json");
		play.putExtra("com.selsavia.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
		context.startService(play);
		// settle runs the PLAY, the manager's work and the broadcasts that follow, so the test can
		// assert right after.
		h.settle();
	}

	private static void idle(Host h, long millis)
	{
		// Moves the main looper's clock forward by millis, running whatever falls due, then
		// settles so services, threads and tasks catch up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		h.settle();
	}

	private static void click(Host h, int id)
	{
		h.activity.findViewById(id).performClick();
		h.settle();
	}

	private static boolean visible(Host h, int id)
	{
		return h.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Host h, int id)
	{
		return ((TextView) h.activity.findViewById(id)).getText().toString();
	}
}
