/*
 * Runs an Android service that holds the current AudioCacheMap for one cache file name and drives
 * download, save, load and update work by starting other services and handling their local
 * broadcasts. onStartCommand and the public methods start the work: startSaver, loadCache,
 * startDownload and startUpdater each send an Intent, and the four inner receivers registered in
 * onCreate take the result broadcasts, update the cache and rebroadcast AudioCache events. Shared
 * fields link the steps: savingFilename and loadingFilename block a second request for a name
 * already in flight, pendingDownloads and activeDownloads track downloads and keep the service in
 * the foreground until the count falls to zero, and lastChangeTime against lastSavedTime decides
 * whether a save is due. A static map from cache file name to cache lets findCache and
 * mergeAndDelete reach caches other than the current one.
 */
package com.selsavia.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to the inner receivers on the main thread, where the Service
 * lifecycle callbacks also run, so those callbacks and the receivers never interleave with each
 * other.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Name of the cache file in use, empty until switchCache sets it. SAVE_CACHE and LOAD_CACHE
     * fall back to it, and startDownload stamps it on each download so the downloader receiver can
     * tell whether a result belongs to this cache.
     */
    String currentFilename = "";
    /**
     * Built in the constructor, replaced by switchCache and mergeAndDelete, and set to null in
     * onDestroy; the wrapper methods below check it for null before use.
     */
    AudioCacheMap currentCache;
    LocalBroadcastManager broadcastManager;

    /**
     * URIs with a download started here or reported as DOWNLOADING. Created lazily in
     * markDownloading and set back to null by removePending once empty, so null and empty both
     * mean nothing pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts startDownload calls that got past the duplicate check and entered the foreground.
     * finishDownload decrements it, at once when no download is started.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Millisecond stamps. hasUnsavedChanges compares them: with a change at 1000 and a save that
     * started at 900, lastSavedTime becomes 900 and the cache still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * When the save in flight started; lastSavedTime takes it once that save ends.
     */
    private long savingStartTime;
    /**
     * Name whose save is running, or empty when none; it is null until onCreate sets it.
     * startSaver refuses this name and the saver receiver only acts on a matching result.
     */
    private String savingFilename;
    /**
     * Name whose load is running, or empty when none; loadCache refuses this name and the loader
     * receiver clears it when that load ends.
     */
    private String loadingFilename;
    /**
     * Name to load once the running save ends; each saver result (SAVED, CANCELLED, ERROR) loads
     * it and then clears it.
     */
    private String queuedFilename = "";

    /**
     * Given to every cache this service adopts, so a delete the cache carries out reports back as
     * a DELETED broadcast or as an ERROR with the failing path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String filename, String path, boolean success) {
            if (success)
                broadcastDeleted(filename, path);
            else
                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Outside listener set through setStatusListener; it may be null, so calls to it are guarded.
     */
    private CacheStatusListener statusListener;

    /**
     * Attached to the current cache. Each status change stamps lastChangeTime first, so any status
     * change marks the cache as unsaved, then broadcasts STATUS_CHANGE with the state name and
     * URI.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.selsavia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selsavia.mp3.extra.STATUS", status.name());
            intent.putExtra("com.selsavia.mp3.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            // And pass along to our controller
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Builds a cache with the delete listener only; onCreate attaches the status listener once the
     * broadcast manager exists to send through.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(deleteListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here, before startDownload and delete ask ConnectivityChecker.isConnected.
        ConnectivityChecker.init(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, without lights, vibration or
        // badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW );
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }

        // Replaces a missing cache or the shared EMPTY instance, so the status listener set on the
        // next line goes on a cache of this service and never on the shared EMPTY one.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(deleteListener);
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selsavia.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selsavia.mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selsavia.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selsavia.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selsavia.mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selsavia.mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selsavia.mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selsavia.mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so startSaver accepts any name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selsavia.mp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selsavia.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selsavia.mp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selsavia.mp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so loadCache accepts any name.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.selsavia.mp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selsavia.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selsavia.mp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver !=null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the action of a non-null Intent. START and SET_ITEM do nothing, SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no name is given, and DOWNLOAD and DELETE pass
     * the FROM_URI extra on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.selsavia.mp3.AudioCache.action.START")) {
            // Bind only, don't initialize
        }
        else if (action.equals("com.selsavia.mp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
            // If both the extra and currentFilename are empty, filename stays empty and startSaver
            // ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.selsavia.mp3.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts; with it, only when lastChangeTime is
            // later than lastSavedTime.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.selsavia.mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            // loadCache ignores an empty name and a name whose load is already running.
            loadCache(filename);
        }
        else if (action.equals("com.selsavia.mp3.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.selsavia.mp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selsavia.mp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selsavia.mp3.extra.AUTOPLAY", false);
            // Carried through the downloader's intent and sent when the download finishes with
            // autoplay set.
            PendingIntent playIntent = intent.getParcelableExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.selsavia.mp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
            delete(fromUri);
        }

        return START_NOT_STICKY;    // We don't want to restart until we're asked to.
    }

    /**
     * Saves to currentFilename only when a change is newer than the last save; called when the
     * last download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Needs a non-empty name, a cache, and no save of that name already running; a repeat request
     * while one runs is dropped, not queued. The cache is registered under the name first, so
     * findCache(filename) returns it while the saver runs. On Android O and later, a service
     * started with startForegroundService must call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.selsavia.mp3.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }

    }

    /**
     * Unlike the saver, the loader is started as a plain service. If the name was the queued one,
     * the queue is cleared, since this load now covers it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.selsavia.mp3.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(loaderIntent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Static, so it outlives one service instance; it maps a cache file name to its cache. It is
     * created on first registration, and ConcurrentHashMap allows reads and writes from any
     * thread.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null cache removes the entry for the name, a non-null one replaces any earlier entry, and
     * an empty or null name does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name has no entry.
     */
    public static AudioCacheMap findCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    /**
     * With no cache registered under the name, a fresh empty cache becomes current, is registered
     * and a load is started. With one registered, it takes over this service's listeners and, when
     * merge is set and it differs from the current cache, mergeFrom copies the current cache into
     * it before it becomes current. Either way currentFilename is set last, so the loadCache call
     * above sees the previous name.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, currentCache);
            loadCache(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (merge  && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Strictly later: stamps of 5000 and 5000 count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The ArraySet holds each URI once, so marking it again changes nothing.
     */
    private void markDownloading(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe, returning false for a null URI or when nothing is pending.
     */
    final boolean isDownloading(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Same as startDownload without overwrite, autoplay or play intent.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so setContentText and setProgress calls stay on the shared builder;
     * startDownload resets only the text, so a progress bar set by an earlier PROGRESS broadcast
     * stays on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * A URI already pending returns true at once without counting again. Otherwise the count is
     * raised and the service goes to the foreground, then one of three paths ends it: the file
     * already cached gives READY and ALREADY_IN_CACHE, a connection starts the downloader, and
     * anything else undoes the count and returns false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        if (isDownloading(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raised before any early exit, so each path that does not start a download can balance it
        // with finishDownload. Two downloads give 2; the first result takes it to 1 and the
        // foreground stays, the second to 0.
        activeDownloads += 1;

        // Uses the same id that the PROGRESS handler notifies, so progress updates replace this
        // notification.
        startForeground(R.id.audio_download_notification, notification);

        // If not overwriting, check if already in cache.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            // An entry that is registered but whose file is missing falls through and is
            // downloaded again.
            if (!overwrite && currentCache.isRegistered(fromUri)) {

                String toPath = currentCache.getFilePath(fromUri);
                File file = new File(toPath);

                if (file.exists()) {
                    // setStatus reaches cacheStatusListener, which broadcasts STATUS_CHANGE and
                    // stamps the cache as changed.
                    currentCache.setStatus(fromUri, CacheItem.State.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.selsavia.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selsavia.mp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.selsavia.mp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                currentCache.setStatus(fromUri, CacheItem.State.QUEUED);

                // Make sure the directory exists for caching.
                File directory = new File(currentCache.getDirectory());
                directory.mkdirs();

                // The generated name is stored on the entry first; TO_PATH is then read back
                // through getFilePath.
                String filename = currentCache.generateFilename(fromUri);
                currentCache.setFilePath(fromUri, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.selsavia.mp3.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.selsavia.mp3.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.selsavia.mp3.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.selsavia.mp3.extra.AUTOPLAY", autoplay);
                // The receivers compare this with currentFilename; if the cache has switched by
                // the time the result arrives, the downloader receiver hands the result to
                // startUpdater for the cache named here.
                downloadIntent.putExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.selsavia.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    downloadIntent.putExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT", playIntent);

                // The downloader is always sent false here; the overwrite argument only decides
                // whether the in-cache check above is skipped.
                downloadIntent.putExtra("com.selsavia.mp3.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.selsavia.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(downloadIntent);
                // Marked only on this path, so until a result removes the URI, later calls for it
                // return at the duplicate check.
                markDownloading(fromUri);
                return true;
            }
        }
        // Reached with no cache, an empty URI or no connection; this balances the count raised
        // above.
        finishDownload();
        return false;
    }

    /**
     * Returns true once its checks pass (a cache, a non-empty key, a connection and a registered
     * entry), even when the path is empty and nothing is done or the deletion is still running;
     * otherwise it returns false.
     */
    public final boolean delete(final String filename) {
        if (currentCache != null && filename != null && filename.length() > 0
                && ConnectivityChecker.isConnected()
                && currentCache.isRegistered(filename)) {
            final String path = currentCache.getFilePath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The file is deleted through FileDeleteTask and its callback reports the
                    // result; on failure the entry is left as it was and ERROR carries the path.
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean result) {
                                    if (result) {
                                        // On success the entry is unpinned, no longer downloaded
                                        // and its status set back to READY.
                                        currentCache.setPinned(filename, false);
                                        currentCache.setDownloaded(filename, false);
                                        currentCache.setStatus(filename, CacheItem.State.READY);
                                        broadcastDeleted(filename, path);
                                    } else
                                        broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                    ).execute(path);
                } else {
                    // The file is already gone, just reset its entry.
                    currentCache.setPinned(filename, false);
                    currentCache.setDownloaded(filename, false);
                    currentCache.setStatus(filename, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no cache, such as after onDestroy.
     */
    public final CacheItem getItem(String filename) {
        if (currentCache != null)
            return currentCache.getItem(filename);
        else
            return CacheItem.empty();
    }

    public final boolean isReady(String filename) {
        if (currentCache != null)
            return currentCache.isReady(filename);
        else
            return false;
    }

    public final boolean hasItem(String filename) {
        if (currentCache != null)
            return currentCache.isRegistered(filename);
        else
            return false;
    }

    public final void setPinned(String filename, boolean value) {
        if (currentCache != null)
            currentCache.setPinned(filename, value);
    }

    public final void setProgress(String filename, int progress) {
        if (currentCache != null)
            currentCache.setProgress(filename, progress);
    }

    public final void setState(String filename, CacheItem.State value) {
        if (currentCache != null)
            currentCache.setStatus(filename, value);
    }

    /**
     * Looks up by the entry key, the source URI, unlike getFilePath below, which takes a file
     * name; returns an empty string without a cache.
     */
    public final String getPath(String filename) {
        if (currentCache != null)
            return currentCache.getFilePath(filename);
        else
            return "";
    }

    /**
     * The path of a file name in the cache folder, as CacheItem.fileName holds it.
     */
    public final String getFilePath(String fileName) {
        if (currentCache != null)
            return currentCache.getPathOf(fileName);
        else
            return "";
    }

    /**
     * Stamps lastChangeTime itself, so the change counts as unsaved for saveIfChanged and
     * ONLY_IF_CHANGED saves.
     */
    public final void setDownloaded(String filename, boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(filename, value);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Also stamps lastChangeTime, so a new play position is saved with the next changed-only save.
     */
    public final void setPlayPosition(String filename, int millis) {
        if (currentCache != null) {
            currentCache.setPlayPosition(filename, millis);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Holds one listener; a new call replaces the previous one and null stops forwarding.
     */
    @Override
    public final void setStatusListener(CacheStatusListener listener) {
        statusListener = listener;
    }


    /**
     * Receivers are unregistered first so no result reaches a service being torn down. The save
     * then runs while currentCache is still set, and the cache is detached last.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset before saveIfChanged below, so startSaver's in-flight check does not block the
            // final save; its SAVED result is not seen, as the receiver is already gone.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is set to null, since startSaver ignores a null cache.
        saveIfChanged();
        if (currentCache != null) {
            // A cache held in the static caches map outlives this service, so its listeners are
            // cleared to stop it calling back into the destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new CacheBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all have unbound.
        return true;
    }

    /**
     * Tells local listeners that a URI's file is at toPath; sent for downloads of the current
     * cache and for updater results.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selsavia.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selsavia.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selsavia.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selsavia.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selsavia.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named cache file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selsavia.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selsavia.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selsavia.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selsavia.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.selsavia.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, for failures with no text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selsavia.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selsavia.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the key it concerns; used for delete failures and downloader errors
     * that have a message.
     */
    final void broadcastErrorFor(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.selsavia.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selsavia.mp3.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.selsavia.mp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // Remembers that a cache file could not be found
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Stored under "notfound_" followed by the name in the private "AudioCacheService"
            // preferences; apply writes in the background, and isMarkedNotFound reads the same
            // key.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Expects a non-null name; an empty name returns false without reading the preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;

    }

    /**
     * Handles a loaded cache file that must be folded into the current one. Say the current name
     * is a and b loads with MERGE_AND_DELETE: b's cache takes the listeners, mergeFrom copies a's
     * cache into it, it becomes current and is registered under a, file b is deleted, b is marked
     * not found and its entry removed. Returns true only when b had a registered cache and differs
     * from the current name.
     */
    private boolean mergeAndDelete(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = findCache(filename);
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = cacheStatusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                // Registered under the current name, so findCache(currentFilename) now returns the
                // merged cache.
                AudioCacheService.registerCache(currentFilename, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean result) {
                                    // Doesn't matter, we move on
                                }
                            }).execute(path);
                }
                // Marked whether or not the file existed and before the deletion reports, as the
                // result is ignored.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && caches != null)
                    caches.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the set once empty, so isDownloading sees null.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Clamped at zero, so extra calls for URIs never counted here cannot drive it negative. When
     * the last download ends, pending changes are saved and stopForeground(true) removes the
     * notification.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Used for downloads whose result belongs to a cache file other than the current one. All
     * extras of the downloader's intent are copied, so AUTOPLAY and AUTOPLAY_INTENT reach the
     * updater's SAVED broadcast, then the cache file name, key and path are set. Any empty
     * argument means no updater is started.
     */
    private void startUpdater(String filename, String fromUri, String toPath, Intent intent) {
        if (filename == null || filename.isEmpty() ||
                fromUri == null || fromUri.isEmpty() ||
                toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent("com.selsavia.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null)
            updaterIntent.putExtras(intent.getExtras());
        updaterIntent.putExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.selsavia.mp3.extra.KEY", fromUri);
        updaterIntent.putExtra("com.selsavia.mp3.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Each branch needs a non-empty FROM_URI, and acts when the result is for the current cache
     * file or when the current cache reports the URI as ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such a result is accepted only through the
            // isReady check.
            boolean forCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.selsavia.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || currentCache.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.selsavia.mp3.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        // This also marks downloads not started by this instance; their later
                        // finishDownload calls are absorbed by the clamp at zero.
                        markDownloading(fromUri);
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.selsavia.mp3.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.selsavia.mp3.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.selsavia.mp3.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadIntent);
                    }
                }
            }
            if ("com.selsavia.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || currentCache.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.selsavia.mp3.extra.TO_PATH");
                        // A finished download is pinned and set to DOWNLOADED, which through the
                        // status listener marks the cache as changed.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.selsavia.mp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored and the download is
                                    // still reported.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePending, because once the URI is removed isDownloading
                        // would return false and the count would never drop.
                        boolean updateCount = forCurrent || isDownloading(fromUri);

                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if (updateCount) {
                            finishDownload();
                        }
                    }
                    // Runs even when the branch above also applied the result to the current
                    // cache; with a null cache file name startUpdater does nothing.
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra("com.selsavia.mp3.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.selsavia.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.isReady(fromUri))) {
                    // Both default to 0 and are cast to int for setProgress; 2,500,000 of
                    // 5,000,000 bytes shows a half-full bar.
                    long progress = intent.getLongExtra("com.selsavia.mp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.selsavia.mp3.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.selsavia.mp3.extra.TO_PATH");

                    // Shows only the last path segment, so a path ending in /music/song.mp3 shows
                    // song.mp3.
                    String filename = toPath != null ? getFileName(toPath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.selsavia.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.isReady(fromUri))) {
                    // The status is set whenever the result is accepted; the count only drops when
                    // it is for the current cache or the URI was pending.
                    currentCache.setStatus(fromUri, CacheItem.State.CANCELLED);
                    if (forCurrent || isDownloading(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            else if ("com.selsavia.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.isReady(fromUri))) {

                    currentCache.setStatus(fromUri, CacheItem.State.ERROR);

                    // A non-empty message goes out with the URI; otherwise the generic error with
                    // an empty FILE is sent.
                    String error = intent.getStringExtra("com.selsavia.mp3.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        broadcastErrorFor(fromUri, error);
                    else
                        broadcastError();

                    if (forCurrent || isDownloading(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose FILENAME matches savingFilename; each of the three clears it and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selsavia.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
                // A result for another name, such as a save started by an earlier instance, is
                // ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is when the save started. A change stamped while the saver
                    // ran may not be in the file, so it still counts as unsaved.
                    lastSavedTime = savingStartTime;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.selsavia.mp3.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.selsavia.mp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        // Cleared here as well because loadCache leaves the queue set when it
                        // refuses the name, as when that name is already loading.
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.selsavia.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.selsavia.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is handled for the current name or when MERGE_AND_DELETE is set; a LOADED for any
     * other name only ends the running load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selsavia.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra("com.selsavia.mp3.extra.MERGE_AND_DELETE", false)) {
                        // mergeAndDelete returns false when no cache is registered under the name
                        // or the name is the current one; then nothing is stamped or broadcast.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis(); // Only valid because cache swapped
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the cache registered under the name and copies the entries of the
                        // cache that was current into it.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis(); // Only valid because cache swapped
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    // Any load of this name has ended, adopted or not
                    if (filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            else if ("com.selsavia.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");
                // Only the running load is reported; a stale cancellation is ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.selsavia.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");

                // A merge file that is missing is only recorded as not found, without any
                // broadcast; a null name leaves markNotFound doing nothing.
                if (intent.getBooleanExtra("com.selsavia.mp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.selsavia.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selsavia.mp3.extra.FILENAME");

                if (intent.getBooleanExtra("com.selsavia.mp3.extra.MERGE_AND_DELETE", false)) {
                    // Nothing to do for a failed merge.
                } else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results from the updater for downloads that belonged to another cache file, keyed by KEY and
     * PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selsavia.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.selsavia.mp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.selsavia.mp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Both branches report the download; only a pending URI also leaves the
                    // pending set and lowers the count.
                    if (isDownloading(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.selsavia.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancellation and errors only settle the count; no broadcast is sent to
                    // listeners.
                    if (isDownloading(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            else if ("com.selsavia.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.selsavia.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Looks for a forward slash first and uses a backslash only if none is found: "dir\f.mp3"
     * gives "f.mp3", a name without separators comes back unchanged, and null gives an empty
     * string.
     */
    private static String getFileName(String path) {
        if (path == null)   // Defensive
            return "";
        int separator = path.lastIndexOf('/');
        if (separator < 0)
            separator = path.lastIndexOf('\\');
        return (separator >= 0) ? path.substring(separator + 1) : path;
    }

}
