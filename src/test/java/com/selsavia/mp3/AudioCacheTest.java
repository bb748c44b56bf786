/*
 * Drives the audio cache end to end under Robolectric. Each test starts a Host, triggers
 * downloads, cancels, deletes and replays through context menu entries, start intents or direct
 * calls on AudioCacheService, calls settle, then checks the in-memory items and the cache files
 * read back from app storage. Two tests answer requests from a local HttpServer whose handler runs
 * on its own thread, and the After method stops it. Cache files named by string, mainly
 * audio_cache.dat and Audio446191_cache.dat, are the state that the service, AudioCacheSaver and
 * AudioCacheLoader share.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The bytes downloaded from this URI must equal stubs/radio/remote.mp3, as the first test
	 * checks.
	 */
	private static final String REMOTE = "http://localhost:8765/remote.mp3";
	/**
	 * Cache service actions are this prefix plus a name, for example PREFIX + "LOAD_CACHE".
	 */
	private static final String PREFIX = "com.selsavia.mp3.AudioCache.action.";
	/**
	 * Menu item ids passed to contextItem and contextEntry; the tests use them on entry 2, the
	 * REMOTE track.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, REPLAY = 18, DELETE = 19;
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer()
	{
		// server is set only by serve, so it is null in tests that use no local server; stop(0)
		// ends it without waiting.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void downloadSavesTheTrackInTheCacheFolderAndTheCacheFile() throws Exception
	{
		Host host = Host.start();
		host.contextItem(DOWNLOAD, 2);
		AudioCacheService cache = host.service(AudioCacheService.class);
		File file = new File(cache.getPath(REMOTE));
		// The track lands in the external files folder audio_cache.
		assertEquals(context.getExternalFilesDir("audio_cache"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/radio/remote.mp3").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(REMOTE).state);
		// Both the live item and the cache file reloaded from disk must say DOWNLOADED.
		assertEquals(CacheItem.State.DOWNLOADED, AudioCacheLoader.load(context, "audio_cache.dat").getState(REMOTE));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceDownloaded()
	{
		Host host = Host.start();
		host.contextItem(DOWNLOAD_AND_PLAY, 2);
		assertTrue(new File(host.service(AudioCacheService.class).getPath(REMOTE)).exists());
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals(REMOTE, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
		// The player's MediaPlayer is a private field, read by reflection.
		MediaPlayer media = ReflectionHelpers.getField(player, "player");
		// Playback must use the cached file's path, not the remote URI, which is also why
		// isStreaming is false.
		assertEquals(DataSource.toDataSource(host.service(AudioCacheService.class).getPath(REMOTE)), shadowOf(media).getDataSource());
	}

	@Test
	public void aDownloadRunningWhenTheScreenStopsIsStillRecorded()
	{
		Host host = Host.start();
		// The menu entry is selected without settling, so the download is still running when the
		// screen is left.
		host.activity.onContextItemSelected(host.contextEntry(DOWNLOAD, 2));
		host.leave();
		assertEquals(CacheItem.State.DOWNLOADED, AudioCacheService.findCache("audio_cache.dat").getState(REMOTE));
	}

	@Test
	public void aDownloadThatIsCachedOrHasNoNetworkLeavesTheForeground()
	{
		Host host = Host.start();
		host.contextItem(DOWNLOAD, 2);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// A second download of an already cached URI still returns true, but the service must drop
		// out of the foreground.
		assertTrue(cache.download(REMOTE));
		host.settle();
		assertTrue(shadowOf(cache).isForegroundStopped());
		// With no active network, download returns false and also leaves the foreground.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download("http://localhost:8765/live"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile()
	{
		Host host = Host.start();
		// Download is requested but not settled, so the cancel at 2 meets a download in progress.
		host.activity.onContextItemSelected(host.contextEntry(DOWNLOAD, 2));
		host.contextItem(CANCEL, 2);
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertEquals(CacheItem.State.CANCELLED, cache.getItem(REMOTE).state);
		assertFalse(new File(cache.getPath(REMOTE)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry()
	{
		Host host = Host.start();
		host.contextItem(DOWNLOAD, 2);
		AudioCacheService cache = host.service(AudioCacheService.class);
		File file = new File(cache.getPath(REMOTE));
		assertTrue(file.exists());
		host.row(0).performClick();
		host.settle();
		host.contextItem(DELETE, 2);
		assertFalse(file.exists());
		assertEquals(CacheItem.State.READY, cache.getItem(REMOTE).state);
		assertFalse(cache.getItem(REMOTE).downloaded);
		// After delete the Download entry is offered again for the item.
		assertNotNull(host.contextEntry(DOWNLOAD, 2));
	}

	@Test
	public void replayResetsTheStoredPlayPosition()
	{
		Host host = Host.start();
		host.row(2).performClick();
		host.settle();
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.setPlayPosition(REMOTE, 5000);
		host.contextItem(REPLAY, 2);
		// The 5000 stored before REPLAY is reset to 0.
		assertEquals(0, cache.getItem(REMOTE).playPosition);
	}

	@Test
	public void bindingMergesThePlaylistCacheFileAndDeletesIt() throws Exception
	{
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("http://localhost:8765/old.mp3", CacheItem.State.DOWNLOADED);
		// An old cache file under the playlist's name, holding one downloaded entry.
		AudioCacheSaver.save(context, "Audio446191_cache.dat", old);
		Host host = Host.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.hasItem("http://localhost:8765/old.mp3"));
		// Binding merges its entry into the service and deletes the old file.
		assertFalse(context.getFileStreamPath("Audio446191_cache.dat").exists());
		// The merged entry reaches audio_cache.dat only through a save.
		saveIfChanged(host);
		assertTrue(AudioCacheLoader.load(context, "audio_cache.dat").isRegistered("http://localhost:8765/old.mp3"));
	}

	@Test
	public void bindingMarksAMissingPlaylistCacheFileNotFound()
	{
		Host.start();
		assertTrue(AudioCacheService.isMarkedNotFound(context, "Audio446191_cache.dat"));
	}

	@Test
	public void saveCacheOnlyIfChangedAndLoadCacheStartIntents() throws Exception
	{
		Host host = Host.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.setState("http://localhost:8765/a.mp3", CacheItem.State.QUEUED);
		saveIfChanged(host);
		// A changed state is written by a SAVE_CACHE with ONLY_IF_CHANGED.
		assertTrue(AudioCacheLoader.load(context, "audio_cache.dat").isRegistered("http://localhost:8765/a.mp3"));

		context.deleteFile("audio_cache.dat");
		// The cache has not changed since the last save, so nothing is written and the deleted
		// file stays gone.
		saveIfChanged(host);
		assertFalse(context.getFileStreamPath("audio_cache.dat").exists());

		AudioCacheMap written = new AudioCacheMap(null);
		written.setStatus("http://localhost:8765/b.mp3", CacheItem.State.ERROR);
		AudioCacheSaver.save(context, "audio_cache.dat", written);
		host.activity.startService(new Intent(PREFIX + "LOAD_CACHE", null, context, AudioCacheService.class));
		host.settle();
		// LOAD_CACHE merges the file into memory: b.mp3 comes in as ERROR and a.mp3, absent from
		// the file, keeps QUEUED.
		assertEquals(CacheItem.State.ERROR, cache.getItem("http://localhost:8765/b.mp3").state);
		assertEquals(CacheItem.State.QUEUED, cache.getItem("http://localhost:8765/a.mp3").state);
	}

	@Test
	public void downloadAndDeleteStartIntents()
	{
		Host host = Host.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The DOWNLOAD and DELETE actions take the URI in the FROM_URI extra.
		host.activity.startService(new Intent(PREFIX + "DOWNLOAD", null, context, AudioCacheService.class)
				.putExtra("com.selsavia.mp3.extra.FROM_URI", REMOTE));
		host.settle();
		File file = new File(cache.getPath(REMOTE));
		assertTrue(file.exists());
		host.activity.startService(new Intent(PREFIX + "DELETE", null, context, AudioCacheService.class)
				.putExtra("com.selsavia.mp3.extra.FROM_URI", REMOTE));
		host.settle();
		assertFalse(file.exists());
	}

	@Test
	public void aRefusedContentTypeIsAnErrorAndLeavesNoFile() throws Exception
	{
		final List<String> accepts = new ArrayList<>();
		serve(exchange -> {
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// A length of 0 makes HttpServer send a chunked body of any length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>Not found</html>".getBytes("UTF-8"));
			exchange.close();
		});
		Host host = Host.start();
		List<Intent> replies = listen(host, "com.selsavia.mp3.FileDownloader.broadcast.ERROR");
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = url("/page.mp3");
		cache.download(uri);
		host.settle();
		assertEquals("audio/*", accepts.get(0));
		// The error broadcast's message names the refused content type.
		assertTrue(replies.get(0).getStringExtra("com.selsavia.mp3.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
		assertFalse(new File(cache.getPath(uri)).exists());
		// No partial file is left anywhere in the cache directory.
		assertEquals(0, new File(cache.currentCache.getDirectory()).list().length);
	}

	@Test
	public void aCancelStopsADownloadMidwayWhenItArrives() throws Exception
	{
		final CountDownLatch release = new CountDownLatch(1);
		serve(exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// 100000 bytes are promised but only 20000 sent and flushed; the rest waits for the
			// latch, up to 10 seconds, so the download is caught midway.
			exchange.sendResponseHeaders(200, 100000);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[20000]);
			body.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
				body.write(new byte[80000]);
			} catch (Exception e) {
				// The client went away
			}
			exchange.close();
		});
		Host host = Host.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = url("/slow.mp3");
		try {
			cache.download(uri);
			// The download queued to FileDownloader is taken from the started services and
			// delivered by hand, so the test controls when it runs.
			Intent download = host.app.getNextStartedService();
			FileDownloader downloader = host.service(FileDownloader.class);
			downloader.onStartCommand(download, 0, 1);
			File file = new File(cache.getPath(uri));
			// Polls up to 500 × 10 ms = 5 seconds for the first bytes to reach the file.
			for (int i = 0; i < 500 && file.length() == 0; i++)
				Thread.sleep(10);
			assertTrue(file.length() > 0);
			// The CANCEL for the same URI is delivered while the download waits on the server.
			downloader.onStartCommand(new Intent("com.selsavia.mp3.FileDownloader.action.CANCEL", null, context, FileDownloader.class)
					.putExtra("com.selsavia.mp3.extra.FROM_URI", uri)
					.putExtra("com.selsavia.mp3.extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
			host.settle();
			assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
			assertFalse(file.exists());
		} finally {
			// Releasing the latch in finally lets the handler thread finish even when an assertion
			// fails.
			release.countDown();
		}
	}

	@Test
	public void aSaveAndLoadKeepEveryField()
	{
		Host host = Host.start();
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus("u", CacheItem.State.PAUSED);
		map.setFilePath("u", "f.mp3");
		map.setDownloaded("u", true);
		map.setPinned("u", true);
		map.setProgress("u", 42);
		map.setPlayPosition("u", 1234);
		// Registering the map under trip.dat lets AudioCacheSaver find and write it.
		AudioCacheService.registerCache("trip.dat", map);
		host.activity.startService(new Intent(context, AudioCacheSaver.class).putExtra("com.selsavia.mp3.extra.FILENAME", "trip.dat"));
		host.settle();
		// Unregistering forces AudioCacheLoader to rebuild the map from the saved file.
		AudioCacheService.registerCache("trip.dat", null);
		host.activity.startService(new Intent(context, AudioCacheLoader.class).putExtra("com.selsavia.mp3.extra.FILENAME", "trip.dat"));
		host.settle();
		// Every field set above must survive the save and load.
		CacheItem item = AudioCacheService.findCache("trip.dat").getItem("u");
		assertEquals(CacheItem.State.PAUSED, item.state);
		assertEquals("f.mp3", item.fileName);
		assertTrue(item.downloaded && item.pinned);
		assertEquals(42, item.progress);
		assertEquals(1234, item.playPosition);
	}

	@Test
	public void aResultForAnotherCacheFileIsMarkedInThatFileByTheUpdater() throws Exception
	{
		Host host = Host.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.download(REMOTE);
		String path = cache.getPath(REMOTE);
		// The cache is switched before the download settles, so its result belongs to a cache file
		// other than the current one.
		cache.switchCache("other.dat", false);
		host.settle();
		CacheItem item = AudioCacheLoader.load(context, "audio_cache.dat").getItem(REMOTE);
		assertTrue(item.downloaded);
		// The stored file name maps back to the same path as before the switch.
		assertEquals(path, cache.getFilePath(item.fileName));
		// other.dat is now current and has no entry for REMOTE.
		assertFalse(cache.hasItem(REMOTE));
	}

	private void saveIfChanged(Host host) throws InterruptedException
	{
		Thread.sleep(5);
		host.activity.startService(new Intent(PREFIX + "SAVE_CACHE", null, context, AudioCacheService.class)
				.putExtra("com.selsavia.mp3.extra.ONLY_IF_CHANGED", true));
		host.settle();
	}

	private void serve(com.sun.net.httpserver.HttpHandler handler) throws Exception
	{
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
	}

	private String url(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private static List<Intent> listen(Host host, String action)
	{
		final List<Intent> replies = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// The filter needs CATEGORY_DEFAULT to match broadcasts that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Each matching broadcast is added to the list that listen returned to the test.
				replies.add(intent);
			}
		}, filter);
		return replies;
	}
}
