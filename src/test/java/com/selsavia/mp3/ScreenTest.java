/*
 * Exercises the player screen's shuffle and repeat buttons, their options-menu counterparts, the
 * share and go-to-current entries, and the state kept across recreation. Each test starts its own
 * Host and builds a fresh options menu through onCreateOptionsMenu when it needs one. Results are
 * read from toasts, the button tint or icon, the activity's shared preferences, started intents,
 * AudioService and the current Playlist.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@Test
	public void shuffleButtonAndMenuShuffleTheOrderAndAreKept()
	{
		Host host = Host.start();
		ImageButton shuffle = (ImageButton) host.activity.findViewById(R.id.indicator_shuffle);
		// The tint before any click, kept to show that turning shuffle off restores it.
		Object offTint = shuffle.getColorFilter();
		shuffle.performClick();
		Playlist playlist = Audio446191_PlaylistManager.getCurrentPlaylist();
		// The shuffle order must be a permutation of the four shipped rows, in whatever order.
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist.shuffleOrder));
		assertNotEquals(offTint, shuffle.getColorFilter());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", preference(host, "PLAYLIST_MODE"));

		MenuBuilder menu = menu(host);
		host.activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		assertEquals(offTint, shuffle.getColorFilter());
		// onPrepareOptionsMenu sets the check marks, so it must run before isChecked is read.
		host.activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void repeatButtonCyclesOffOneAllAndTheMenuChecksIt()
	{
		Host host = Host.start();
		ImageButton repeat = (ImageButton) host.activity.findViewById(R.id.indicator_repeat);
		String[] toasts = { "Repeating current track", "Repeating all tracks", "Repeat is off" };
		int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
		// Starting from off, three clicks go to one track, then to all tracks, then back to off;
		// the all-tracks and off states share one icon.
		for (int i = 0; i < 3; i++) {
			repeat.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			MenuBuilder menu = menu(host);
			host.activity.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(checked[i]).isChecked());
		}
		// Choosing all tracks from the menu must reach both the stored REPEAT_MODE preference and
		// the running AudioService.
		host.activity.onOptionsItemSelected(menu(host).findItem(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", preference(host, "REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheAppTitle()
	{
		Host host = Host.start();
		MenuBuilder menu = menu(host);
		host.activity.onOptionsItemSelected(menu.findItem(R.id.share));
		// With nothing played yet, the share text falls back to the app title.
		assertEquals("Listening to MP3 Player", shared(host));

		host.row(0).performClick();
		host.settle();
		host.activity.onOptionsItemSelected(menu.findItem(R.id.share));
		assertEquals("Listening to Morning Tone", shared(host));

		// Group 4 on row 2 shares that row's track; for the remote file the text also carries its
		// URI.
		host.contextItem(4, 2);
		assertEquals("Listening to Remote Tone http://localhost:8765/remote.mp3", shared(host));
	}

	@Test
	public void goToCurrentTrackShowsItsToast()
	{
		Host host = Host.start();
		host.activity.onOptionsItemSelected(menu(host).findItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheTitleAndThePlayerState()
	{
		Host host = Host.start();
		host.row(1).performClick();
		host.settle();
		// recreate builds a new activity instance, so host.activity must be replaced before any
		// view is read.
		host.controller.recreate();
		host.activity = host.controller.get();
		host.settle();
		assertEquals("Evening Tone", ((TextView) host.activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.pause).getVisibility());
		assertFalse(host.activity.findViewById(R.id.play).isShown());
	}

	private static MenuBuilder menu(Host host)
	{
		MenuBuilder menu = new MenuBuilder(host.activity);
		host.activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static String shared(Host host)
	{
		// Takes the next started activity, so each share must be read once, in the order it was
		// started.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String preference(Host host, String key)
	{
		return host.activity.getSharedPreferences("com.selsavia.mp3.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}
}
