/*
 * Saves a registered AudioCacheMap to app-private storage on a worker thread while running as a
 * foreground service. onStartCommand enters the foreground first, then IntentService queues the
 * intent for onHandleIntent. onHandleIntent looks the map up by FILENAME, writes it through
 * AudioCacheMap.writeTo and reports SAVED, CANCELLED or ERROR as a local broadcast.
 * AudioCacheUpdater reuses save, buildNotification and NOTIFICATION_ID, so both services show the
 * same notification.
 */
package com.selsavia.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService for FILENAME to the app-private file of that
 * name, and answers SAVED, CANCELLED (no map is registered for it any more) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Shared with AudioCacheUpdater, so a save and an update posted together replace each other's
     * notification.
     */
    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started through startForegroundService, so the foreground is entered before any work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start, including one with a null intent, before IntentService hands
        // the intent to the worker.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra("com.selsavia.mp3.extra.FILENAME") : null;
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // The map can be unregistered between the request and this point; in that case nothing
            // is written.
            if (cache == null) {
                result = "CANCELLED";
            } else {
                try {
                    save(this, filename, cache);
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent("com.selsavia.mp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selsavia.mp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps repeated posts under the same id from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE truncates any existing file before writeTo runs, and closing in finally
        // flushes the buffered bytes to it.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cache.writeTo(out);
        } finally {
            out.close();
        }
    }
}
