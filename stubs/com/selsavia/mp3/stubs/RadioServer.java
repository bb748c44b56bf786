package com.selsavia.mp3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast radio server, run on this machine (localhost) in place of a real one.
 * It serves the files of a folder as audio (the playlist's remote track), a live stream at /live
 * that loops one mp3 file of the folder at the stream's bitrate until the listener goes, and the
 * SHOUTcast status page /7.html: "current listeners,status,peak,max,unique,bitrate,song title".
 * The listener counts come from its own /live connections; max listeners, bitrate (kbit/s), song
 * title and the looped file come from the system properties radio.maxListeners (32),
 * radio.bitrate (128), radio.songTitle and radio.liveFile (live.mp3).
 * Run: java com.selsavia.mp3.stubs.RadioServer [port, default 8765] [folder, default stubs/radio]
 */
public class RadioServer {
	private final HttpServer server;
	private final ExecutorService executor;
	private final File folder;
	private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());
	private int currentListeners, peakListeners;
	private volatile boolean running = true;

	private RadioServer(int port, File folder) throws IOException {
		this.folder = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "RadioServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static RadioServer start(int port, File folder) throws IOException {
		RadioServer radio = new RadioServer(port, folder);
		radio.server.start();
		return radio;
	}

	/** Closes the port and ends every live stream. */
	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/7.html"))
				sendStatus(exchange);
			else if (path.equals("/live"))
				sendLive(exchange);
			else
				sendFile(exchange, path.substring(1));
		} finally {
			exchange.close();
		}
	}

	private synchronized String status() {
		return currentListeners + ",1," + peakListeners + "," + Integer.getInteger("radio.maxListeners", 32) + ","
				+ uniqueListeners.size() + "," + bitrate() + "," + System.getProperty("radio.songTitle", "Stand-in Radio - Test Tone");
	}

	private static int bitrate() {
		return Integer.getInteger("radio.bitrate", 128);
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		byte[] body = ("<html><body>" + status() + "</body></html>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		File file = new File(folder, name).getCanonicalFile();
		if (name.isEmpty() || !folder.equals(file.getParentFile()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, head ? -1 : file.length());
		if (!head)
			Files.copy(file.toPath(), exchange.getResponseBody());
	}

	private void sendLive(HttpExchange exchange) throws IOException {
		File file = new File(folder, System.getProperty("radio.liveFile", "live.mp3"));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		synchronized (this) {
			peakListeners = Math.max(peakListeners, ++currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// A quarter of a second of audio at a time; writing to a listener that went throws
			byte[] buffer = new byte[Math.max(1, bitrate() * 1000 / 8 / 4)];
			while (running) {
				try (InputStream in = new FileInputStream(file)) {
					int count;
					while (running && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						out.flush();
						Thread.sleep(250);
					}
				}
			}
		} catch (InterruptedException e) {
			// stop() ends the stream
		} finally {
			synchronized (this) {
				--currentListeners;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : "stubs/radio");
		start(port, folder);
		System.out.println("Radio server on http://localhost:" + port + "/ serving " + folder);
	}
}
