/*
 * Loads a cache file on the IntentService worker thread. Each intent's FILENAME is read from
 * app-private storage through AudioCacheMap.readFrom and registered with AudioCacheService. The
 * outcome goes out as a local broadcast whose action ends with the result word. onDestroy raises a
 * flag that makes a finished load be dropped instead of registered.
 */
package com.selsavia.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a map and registers it with AudioCacheService
 * under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped during the
 * load) or ERROR, with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy writes this on the main thread and the worker thread reads it, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty FILENAME skips the load and leaves the result at ERROR, but the
        // broadcast is still sent.
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = load(this, filename);
                // The read itself is not interrupted; a stop during it only keeps the map from
                // being registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // This also covers an unknown file version or a bad state name, which readFrom
                // raises as IOException.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.selsavia.mp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selsavia.mp3.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not used here and is only echoed back, so the receiver can act on
        // it.
        broadcast.putExtra("com.selsavia.mp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selsavia.mp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // If openFileInput throws FileNotFoundException, no stream exists yet; otherwise the
        // finally block closes the whole chain even when reading fails.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
