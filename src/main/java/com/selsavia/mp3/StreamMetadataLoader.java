package com.selsavia.mp3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's SHOUTcast status page, /7.html on the stream's host and port, executed with the
 * stream's URI. The listener is called on the main thread, not after a cancel; on a failure it gets
 * the stream's URI as html.
 */
class StreamMetadataLoader extends TrackInfoTask<String, TrackInfo> {
	
	interface TrackLookupListener {
		void onTrackInfo(TrackInfo trackInfo);
		void onError(String message, int code);
	}
	
	private final OnAvailableListener listener;
	private String html;
	private Throwable error;
	
	StreamMetadataLoader(OnAvailableListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected TrackInfo doInBackground(String... params) {
		String streamUri = params[0];
		try {
			URL url = new URL(streamUri);
			html = readPage(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"));
			return parse(html);
		} catch (IOException | RuntimeException e) {
			html = streamUri;
			error = e;
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.trackInfoAvailable(trackInfo, html, error);
	}
	
	private static String readPage(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1)
				page.append(buffer, 0, count);
			reader.close();
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * The page's text, tags dropped, is "current listeners,status,peak,max,unique,bitrate,song
	 * title"; the song title may hold commas of its own.
	 */
	static TrackInfo parse(String page) throws IOException {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			throw new IOException("Not a status page: " + page);
		try {
			return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			throw new IOException("Not a status page: " + page, e);
		}
	}
}
