package com.selsavia.mp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one: KEY becomes
 * downloaded at PATH in AUDIO_CACHE_FILENAME, which is then saved. Answers SAVED, CANCELLED (the
 * file at PATH is gone) or ERROR, with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started through startForegroundService, so the foreground is entered before any work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.selsavia.mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selsavia.mp3.extra.KEY");
        String path = intent.getStringExtra("com.selsavia.mp3.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            File file = new File(path);
            if (!file.exists()) {
                result = "CANCELLED";
            } else {
                try {
                    // The registered map is changed in place, so a later save of it keeps the mark.
                    AudioCacheMap cache = AudioCacheService.findCache(filename);
                    if (cache == null) {
                        try {
                            cache = AudioCacheLoader.load(this, filename);
                        } catch (FileNotFoundException e) {
                            cache = new AudioCacheMap(null);
                        }
                    }
                    cache.setFilePath(key, file.getName());
                    cache.setDownloaded(key, true);
                    cache.setPinned(key, true);
                    cache.setStatus(key, CacheItem.State.DOWNLOADED);
                    AudioCacheSaver.save(this, filename, cache);
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent("com.selsavia.mp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME", filename);
        broadcast.putExtra("com.selsavia.mp3.extra.KEY", key);
        broadcast.putExtra("com.selsavia.mp3.extra.PATH", path);
        broadcast.putExtra("com.selsavia.mp3.extra.AUTOPLAY", intent.getBooleanExtra("com.selsavia.mp3.extra.AUTOPLAY", false));
        PendingIntent playIntent = intent.getParcelableExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT");
        if (playIntent != null)
            broadcast.putExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT", playIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
