/*
 * Callers start the service either with a request carrying FROM_URI, TO_PATH and TIMESTAMP, or
 * with a CANCEL for a URI. onStartCommand runs on the main thread: it records the time of each
 * cancel and can disconnect the live connection. onHandleIntent runs on the worker thread and
 * checks those times at three points: before connecting, right after publishing the active
 * connection, and after each read. Every outcome is sent as a local broadcast built by
 * createResult, which copies the request's identifying extras onto it.
 */
package com.selsavia.mp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's own extras. A failed or cancelled
 * download deletes its unfinished file, so it leaves none.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selsavia.mp3.FileDownloader.action.CANCEL";
    /**
     * At most one PROGRESS broadcast goes out per half second, apart from the first chunk and the
     * chunk that reaches the advertised length.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest CANCEL for each URI. A download requested at or before that time
     * stops. Written on the main thread and read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * These fields describe the download now on the worker thread, so onStartCommand can find its
     * connection and disconnect it; the finally block clears them.
     */
    private volatile String activeUri;
    private volatile long activeTimestamp;
    private volatile HttpURLConnection activeConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent runs intents in order
     * and would only see a cancel after the download it is meant to stop. A running download of
     * that URI is cut off at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a TIMESTAMP counts from now, so it stops every request for that
                // URI made up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra("com.selsavia.mp3.extra.TIMESTAMP", System.currentTimeMillis()));
                HttpURLConnection connection = activeConnection;
                // Disconnects only when the running download is for that URI and was requested no
                // later than the cancel; a download requested after the cancel goes on.
                if (connection != null && fromUri.equals(activeUri) && isCancelled(fromUri, activeTimestamp))
                    connection.disconnect();
            }
        }
        // The CANCEL intent is queued as well, and onHandleIntent drops it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a request with TIMESTAMP 1000 and a cancel at 1500 give true; a later request with
     * 2000 gives false against that same cancel.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selsavia.mp3.extra.TO_PATH");
        // A request without a TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra("com.selsavia.mp3.extra.TIMESTAMP", 0);
        // A missing or empty URI or path is reported as ERROR, and no DOWNLOADING is sent first.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", intent, "Nothing to download");
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue never
        // opens a connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);

        File file = new File(toPath);
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            // When the URL's scheme gives a connection that is not HTTP, the cast throws
            // ClassCastException, which is caught below and reported as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.selsavia.mp3.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            activeTimestamp = timestamp;
            activeUri = fromUri;
            activeConnection = connection;
            // A cancel that came before activeConnection was set has nothing to cut off.
            if (isCancelled(fromUri, timestamp))
                throw new IOException("Cancelled");

            // getResponseCode sends the request; if onStartCommand disconnects while it waits,
            // this throws IOException.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Any code other than 200 becomes the error message, and no output file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (isUnacceptable(contentType, intent.getStringArrayListExtra("com.selsavia.mp3.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error = "Unacceptable content type " + contentType;
            } else {
                // getContentLength is -1 when the server gives no length, and that -1 is sent as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long bytes = 0;
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                // Opening the output replaces whatever file was at toPath.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        // The check comes after a read and before the write, so a chunk read after
                        // the cancel is never written.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = SystemClock.elapsedRealtime();
                        // A lastReport of 0 means nothing has been sent yet, so the first chunk
                        // always reports. Example: reports at 10000 ms; a chunk at 10400 is
                        // skipped; one at 10600 reports, since 600 is at least 500.
                        if (lastReport == 0 || now - lastReport >= PROGRESS_INTERVAL_MILLIS || bytes == total) {
                            lastReport = now;
                            Intent progress = createResult("PROGRESS", intent);
                            progress.putExtra("com.selsavia.mp3.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.selsavia.mp3.extra.TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException | ClassCastException e) {
            // A cut-off connection also ends up here.
            if (isCancelled(fromUri, timestamp))
                cancelled = true;
            else
                error = e.toString();
        } finally {
            // The fields are cleared before the disconnect, so a cancel arriving now finds no
            // connection to cut.
            activeConnection = null;
            activeUri = null;
            if (connection != null)
                connection.disconnect();
        }

        // Removes whatever is at toPath after a cancel or an error, including a partly written
        // download.
        if (cancelled || error != null)
            file.delete();
        if (cancelled)
            broadcast("CANCELLED", intent, null);
        else if (error != null)
            broadcast("ERROR", intent, error);
        else
            broadcast("DOWNLOADED", intent, null);
    }

    /**
     * Compares the media type alone: "text/html; charset=utf-8" matches "text/html".
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null)
            return false;
        // Takes the text before the first ';', trimmed; a type with no parameters passes through
        // whole.
        String type = contentType.split(";")[0].trim();
        for (String refused : unacceptable) {
            if (type.equalsIgnoreCase(refused))
                return true;
        }
        return false;
    }

    private Intent createResult(String result, Intent request) {
        // The action ends in the result name, such as ...broadcast.PROGRESS, so each outcome has
        // its own action.
        Intent intent = new Intent("com.selsavia.mp3.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selsavia.mp3.extra.FROM_URI", request.getStringExtra("com.selsavia.mp3.extra.FROM_URI"));
        intent.putExtra("com.selsavia.mp3.extra.TO_PATH", request.getStringExtra("com.selsavia.mp3.extra.TO_PATH"));
        // Missing string extras are copied as null and AUTOPLAY as false; AUTOPLAY_INTENT is added
        // only when the request has one.
        intent.putExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.selsavia.mp3.extra.AUTOPLAY", request.getBooleanExtra("com.selsavia.mp3.extra.AUTOPLAY", false));
        PendingIntent playIntent = request.getParcelableExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT");
        if (playIntent != null)
            intent.putExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT", playIntent);
        return intent;
    }

    /**
     * ERROR_MESSAGE is attached only when a message is given; every ERROR call here passes one.
     */
    private void broadcast(String result, Intent request, String error) {
        Intent intent = createResult(result, request);
        if (error != null)
            intent.putExtra("com.selsavia.mp3.extra.ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
