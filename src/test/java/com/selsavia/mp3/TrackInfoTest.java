/*
 * Tests the Track info entry of a row's context menu, its progress and info dialogs, and
 * StreamMetadataLoader's parsing of a SHOUTcast /7.html page. Live-stream tests point the
 * playlist's live track at a local server. RadioServer is used when real listener counts are
 * needed, and pageServer when the page must come from the test's body and code fields, with each
 * request counted. Asset and remote-file tags are registered with Robolectric's
 * ShadowMediaMetadataRetriever. The load helper runs the loader inline and returns its listener's
 * arguments, so parsing is checked without the activity.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selsavia.mp3.stubs.RadioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Track info" from a row's context menu, and the SHOUTcast status page it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final int TRACK_INFO = 6;	// the activity's MENU_ID_TRACK_INFO
	private static final int ASSET = 0, REMOTE = 2, LIVE = 3;	// rows of the shipped playlist

	// A status page of the test's own, for pages the radio server never sends
	private HttpServer page;
	/**
	 * Volatile because the HttpServer thread reads body and code while the test thread sets them.
	 */
	private volatile String body = "";
	private volatile int code = 200;
	/**
	 * Counts requests to /7.html, which shows whether a failed page is fetched again.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@After
	public void tearDown()
	{
		// badPagesAndFailedFetchesReportTheStreamUri stops and clears the server itself, so the
		// field can be null here.
		if (page != null)
			page.stop(0);
	}

	@Test
	public void liveStreamShowsSongListenersAndBitrateFromTheServer() throws Exception
	{
		Host h = Host.start();
		// A radio server of the test's own, so that no other listener counts
		int port;
		// Binding port 0 yields a free port, and the socket closes before RadioServer binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RadioServer radio = RadioServer.start(port, new File("stubs/radio"));
		try {
			track(h, LIVE).uri = "http://localhost:" + port + "/live";
			// Holding one listener open and reading a byte makes the server count it, which gives
			// the 1 current, 1 unique and 1 peak listener expected below.
			try (InputStream listener = new URL(track(h, LIVE).uri).openStream()) {
				listener.read();
				h.contextItem(TRACK_INFO, LIVE);
			}
		} finally {
			// Stopping in finally ends the /live loop even if the menu step throws.
			radio.stop();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The dialog joins lines with the platform separator, and the title has a blank line
		// between the track title and the song title.
		String nl = System.getProperty("line.separator");
		assertEquals("Live Radio" + nl + nl + "Stand-in Radio - Test Tone", text(info, R.id.title_text));
		Audio446191 a = h.activity;
		assertEquals(a.getString(R.string.metadata_status_online) + nl + a.getString(R.string.metadata_current_listeners, 1, 1) + nl
				+ a.getString(R.string.metadata_peak_listeners, 1) + nl + a.getString(R.string.metadata_max_listeners, 32) + nl
				+ a.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
	}

	@Test
	public void streamWhosePageFailedShowsTheTrackWithoutASecondTry() throws Exception
	{
		Host h = Host.start();
		// A 500 status page makes the dialog fall back to the track title alone, with the
		// SHOUTcast text gone.
		code = 500;
		track(h, LIVE).uri = pageServer();
		for (int i = 0; i < 2; i++) {
			h.contextItem(TRACK_INFO, LIVE);
			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			assertEquals("Live Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
		// Two opens but one hit: the failed page is not fetched again for the same track.
		assertEquals(1, hits.get());
	}

	@Test
	public void assetAndRemoteFileShowTheirTags() throws Exception
	{
		Host h = Host.start();
		long offset;
		try (AssetFileDescriptor fd = h.activity.getAssets().openFd(track(h, ASSET).uri)) {
			offset = fd.getStartOffset();
		}
		// The asset's tags are found only where the asset starts inside the package
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		tag("asset@" + offset, "Morning Band", "Dawn", "2020");
		// The remote track is tagged under its URI string.
		tag(track(h, REMOTE).uri, "Radio Band", "On Air", "2021");

		h.contextItem(TRACK_INFO, ASSET);
		assertInfo(track(h, ASSET), "Morning Band", "Dawn", "2020");
		h.contextItem(TRACK_INFO, REMOTE);
		assertInfo(track(h, REMOTE), "Radio Band", "On Air", "2021");
	}

	@Test
	public void assetThatCannotBeOpenedGivesTheToastAndNoDialog()
	{
		Host h = Host.start();
		// An asset name that cannot be opened makes the lookup fail, giving the toast.
		track(h, ASSET).uri = "missing.mp3";
		h.contextItem(TRACK_INFO, ASSET);
		assertEquals(h.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog forgets a dialog without dismissing it
		assertNull(shadowOf(h.activity).getDialogById(3));
		// Neither managed dialog id 3 nor 2 may remain after the failure, and showingTrackInfo
		// must be cleared.
		assertNull(shadowOf(h.activity).getDialogById(2));
		assertFalse(h.activity.showingTrackInfo);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup()
	{
		Host h = Host.start();
		// Selecting the entry without settling leaves the lookup running, with its progress dialog
		// showing.
		h.activity.onContextItemSelected(h.contextEntry(TRACK_INFO, LIVE));
		TrackInfoTask task = h.activity.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		h.settle();
		// Cancelling the progress dialog cancels the task and clears trackInfoTask and
		// showingTrackInfo, and no info dialog follows it.
		assertTrue(task.isCancelled());
		assertNull(h.activity.trackInfoTask);
		assertFalse(h.activity.showingTrackInfo);
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void rotationKeepsTheOpenDialogAndItsScroll()
	{
		Host h = Host.start();
		h.contextItem(TRACK_INFO, LIVE);
		Dialog info = ShadowDialog.getLatestDialog();
		String title = text(info, R.id.title_text), stream = text(info, R.id.shoutcast_text);
		ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
		// Scrolling to 30 sets a position that the restored dialog must reproduce.
		scroll.scrollTo(0, 30);
		assertEquals(30, scroll.getScrollY());

		h.controller.recreate();
		h.activity = h.controller.get();
		// Android shows again the managed dialog that was open; Robolectric's ShadowActivity keeps
		// managed dialogs apart and restores none, so the test does Android's part
		h.activity.showDialog(2);
		h.settle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored != info && restored.isShowing());
		assertEquals(title, text(restored, R.id.title_text));
		assertEquals(stream, text(restored, R.id.shoutcast_text));
		assertEquals(30, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
	}

	@Test
	public void statusPageFieldsInOrderAndASongTitleWithCommas() throws Exception
	{
		// The fields are current, status, peak, max, unique, bitrate and song; the song is
		// everything after the sixth comma, commas included.
		body = "<html><body>3,1,5,32,2,96,Band, The - Song, Part 2</body></html>";
		Object[] got = load(pageServer());
		assertNull(got[2]);
		TrackInfo info = (TrackInfo) got[0];
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(5, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(96, info.bitrate);
		assertEquals("Band, The - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void badPagesAndFailedFetchesReportTheStreamUri() throws Exception
	{
		String uri = pageServer();
		// A page with too few fields and one with a non-numeric status each count as failures.
		for (String bad : new String[] {"3,1,5,32,2,96", "3,on,5,32,2,96,Song"}) {
			body = bad;
			assertFailed(uri, load(uri));
		}
		body = "3,1,5,32,2,96,Song";
		// Then a valid body behind a 404, and finally a stopped server; each case gives null info,
		// the stream URI as html and an error.
		code = 404;
		assertFailed(uri, load(uri));
		page.stop(0);
		page = null;
		assertFailed(uri, load(uri));
	}

	private static AudioItem track(Host h, int index)
	{
		// Reads the activity's private playlist field, so tests can change a track's URI in place.
		Playlist playlist = ReflectionHelpers.getField(h.activity, "playlist");
		return playlist.getTrack(index);
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void tag(String source, String artist, String album, String year)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	private static void assertInfo(AudioItem track, String artist, String album, String year)
	{
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(track.title, text(info, R.id.title_text));
		assertEquals(artist, text(info, R.id.artist_text));
		assertEquals(album, text(info, R.id.album_text));
		assertEquals(year, text(info, R.id.year_text));
		assertEquals(track.description, text(info, R.id.description_text));
	}

	/**
	 * Serves body with code at /7.html and gives the URI of a stream on that host and port.
	 */
	private String pageServer() throws IOException
	{
		// Loopback on port 0 lets the system pick a free port; only /7.html is served, and the
		// returned /stream URI shares that port.
		page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			// Body and code are read on each request, so a test can change them between loads.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		page.start();
		return "http://localhost:" + page.getAddress().getPort() + "/stream";
	}

	/**
	 * Runs a StreamMetadataLoader on the stream and gives what its listener got: info, html, error.
	 */
	private static Object[] load(String uri)
	{
		Object[] got = new Object[3];
		new StreamMetadataLoader((info, html, error) -> {
			got[0] = info;
			got[1] = html;
			got[2] = error;
		}).executeOnExecutor(Runnable::run, uri);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	private static void assertFailed(String uri, Object[] got)
	{
		// A failure gives no info, the stream URI passed back as html, and an error.
		assertNull(got[0]);
		assertEquals(uri, got[1]);
		assertNotNull(got[2]);
	}
}
