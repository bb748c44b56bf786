/*
 * Checks how a three-track playlist picks the next and previous index under each repeat mode and
 * under a fixed shuffle order, and how TimeFormatter renders millisecond durations. Each playlist
 * test builds its list through the list helper, which sets repeatMode directly on the built
 * playlist. The tests then drive it with setCurrentIndex, next and previous and compare the
 * returned index.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Builds tracks a, b and c titled A, B and C, with empty third entries and type ASSET for
	 * each, so indices run from 0 to 2.
	 */
	private static Playlist list(Playlist.RepeatMode repeatMode)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		Playlist playlist = builder.addTracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "ASSET", "ASSET", "ASSET" }).build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void nextStopsAfterTheLastTrackUnlessRepeatingAll()
	{
		Playlist playlist = list(Playlist.RepeatMode.OFF);
		assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
		playlist.setCurrentIndex(2);
		// At the last index with repeat off, an automatic advance returns -1, and the next assert
		// shows that the current index stays at 2.
		assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
	}

	@Test
	public void repeatingOneTrackRepeatsItOnlyAtItsEnd()
	{
		Playlist playlist = list(Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// Under ONE_TRACK, the automatic advance at a track's end stays on 1, while a manual skip
		// still moves on to 2.
		assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));
	}

	@Test
	public void previousStaysOnTheFirstTrackUnlessRepeatingAll()
	{
		Playlist playlist = list(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		assertEquals(0, playlist.previous());
		assertEquals(0, playlist.previous());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shuffledListsFollowTheShuffleOrder()
	{
		Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With order 2, 0, 1 and the current index at 2, next gives 0 and then 1, then wraps back
		// to 2; previous from 2 steps back to 1 in that order.
		playlist.shuffleOrder = Arrays.asList(2, 0, 1);
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(1, playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, playlist.previous());
	}

	@Test
	public void timesShowMinutesAndSecondsAndHoursFromAnHourOn()
	{
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:01", TimeFormatter.format(61000));
		// 3723000 ms is 1 h 2 min 3 s, the one case here that gains an hour field; 999 ms
		// truncates to 0:00.
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
