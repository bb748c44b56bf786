/*
 * Loads, expands and saves one playlist on the IntentService worker thread, reporting each outcome
 * by local broadcast. LOAD, EXPAND and SAVE run one at a time in onHandleIntent. CANCEL is caught
 * in onStartCommand on the main thread, so it can flag the running storage or builder task before
 * the queue reaches it. A static current playlist links the steps: LOAD sets it, EXPAND reads it,
 * rebuilds it from string-array resources, replaces it and may save it, and SAVE writes it. Each
 * status change is also committed to SharedPreferences, so the static status helpers can read it
 * from any component without binding.
 */
package com.selsavia.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.selsavia.mp3.Playlist.PlaylistBuilder;
import com.selsavia.mp3.Playlist.PlaylistStorage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446191_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; it stays null until a load or expand succeeds
	 * or setCurrentPlaylist is called, and EXPAND and SAVE depend on it.
	 */
	private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * These volatile fields are written on the worker thread and read or written from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStorage storageTask;
    private volatile PlaylistBuilder expandTask;
    /**
     * Never reset to false once set, so every later LOAD or EXPAND handled by this instance is
     * reported as cancelled.
     */
    private volatile boolean cancelled;
    
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    public Audio446191_PlaylistManager()
    {
        super("Audio446191_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
        // sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop unfinished work; a running save is left to complete
        if (status != PlaylistStatus.SAVING && storageTask != null
                && (storageTask.state == PlaylistStorage.StorageState.LOADING
                || storageTask.state == PlaylistStorage.StorageState.SAVING))
            storageTask.state = PlaylistStorage.StorageState.CANCELLED;

        // Only a builder that is still pending or building is cancelled.
        if (expandTask != null && (expandTask.state == PlaylistBuilder.BuildState.PENDING
                || expandTask.state == PlaylistBuilder.BuildState.BUILDING))
            expandTask.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a task that is
        // running for an earlier intent right away.
        if (intent != null) {
	        String action = intent.getAction();
	
	        if ("com.selsavia.mp3.Audio446191.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	
		        if (storageTask != null)
		            storageTask.state = PlaylistStorage.StorageState.CANCELLED;
		
		        if (expandTask != null)
		            expandTask.cancel();
		
		        stopSelf();
	        }
        }

        // CANCEL is still queued here, but onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;

        String action = intent.getAction();
        Playlist playlist = null;

        if ("com.selsavia.mp3.Audio446191.PlaylistManager.action.LOAD".equals(action))
        {
        	setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME");
            // The default of a day applies only when the extra is absent. createLoadIntent passes
            // 0, which turns the age check off.
            long maxAgeMilliSecs = intent.getLongExtra("com.selsavia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
            // An empty or missing name is reported as ERROR_LOADING, and the error broadcast
            // carries no playlist id.
            if(filename == null || "".equals(filename))
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMilliSecs);
            
            // Checked after loadPlaylist returns, so a load interrupted by any of the three flags
            // is reported as CANCELLED_LOADING rather than not loaded.
            if (cancelled || storageTask != null && storageTask.isCancelled() || expandTask != null && expandTask.isCancelled())
            {
               	setStatus(PlaylistStatus.CANCELLED_LOADING);
               	broadcastError(filename, null);
               	
                return;
            }

            if (playlist != null) {
            	Intent i = new Intent();
            	i.setAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            	i.addCategory("android.intent.category.DEFAULT");
            	// The current playlist is stored before the broadcast, so a receiver that calls
            	// getCurrentPlaylist sees the new one.
            	setCurrentPlaylist(playlist);
            	i.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", filename);
            	i.putExtra("com.selsavia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            	broadcaster.sendBroadcast(i);
            
            	return;
            } else {
            	Intent i = new Intent();
            	i.setAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            	i.addCategory("android.intent.category.DEFAULT");
            	// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING; if the storage
            	// task failed or was cancelled, it stays LOADING.
            	i.putExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS", status.name());
            	i.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", filename);
            	broadcaster.sendBroadcast(i);

            	return;
            }
        }
        if ("com.selsavia.mp3.Audio446191.PlaylistManager.action.EXPAND".equals(action))
        {
           	setStatus(PlaylistStatus.EXPANDING);
        	
        	playlist = getCurrentPlaylist();
        	
           	if (playlist != null) {
        		String playlistId = playlist.id;
        		// Each id names a string-array resource that buildPlaylist reads; an absent extra
        		// gives 0.
        		int filesResId = intent.getIntExtra("com.selsavia.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesResId = intent.getIntExtra("com.selsavia.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResId = intent.getIntExtra("com.selsavia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int typesResId = intent.getIntExtra("com.selsavia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		String filename = intent.getStringExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME");
        		boolean autoSave = false;
           		
        		// A null filename passes this test, but savePlaylist then rejects it with
        		// ERROR_SAVING.
        		if (!"".equals(filename) && 
        				intent.getBooleanExtra("com.selsavia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            		autoSave = true;

               	if (cancelled) {
                   	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   	broadcastError(null, playlist.id);
                   	playlist = null;
               	} else
               		playlist = buildPlaylist(playlist, filesResId, titlesResId, descriptionsResId, typesResId);

        		// If the builder was cancelled during the build, cancellation is reported and the
        		// current playlist is left as it was.
        		if (expandTask != null)
        			if (expandTask.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);

        				return;
        			}
        		
        		// Order here: set status, notify AudioService, replace the current playlist,
        		// broadcast, then optionally save, which moves the status on to SAVING and then
        		// SAVED or ERROR_SAVING.
        		if (playlist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(playlist);
        			
        			Intent i = new Intent();
        			i.setAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			i.addCategory("android.intent.category.DEFAULT");
        			setCurrentPlaylist(playlist);
        			i.putExtra("com.selsavia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        			broadcaster.sendBroadcast(i);

        			if (autoSave)
        				savePlaylist(playlist, filename);

        			return;
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        			
        			return;
        		}
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	
            	return;
            }
        }
        if ("com.selsavia.mp3.Audio446191.PlaylistManager.action.SAVE".equals(action))
        {
           	setStatus(PlaylistStatus.SAVING);
        	// A null current playlist or a missing filename ends in ERROR_SAVING.
        	savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * Returns null on cancel, storage failure, a stale file, a missing file or an I/O error.
     * storageTask is replaced on each call so a CANCEL reaches the running load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	storageTask = new PlaylistStorage();
    	Playlist playlist = null;
    	
        if(storageTask != null)
            try {
                // The time is taken before reading, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
            	
                storageTask.load(this, filename);

                if (storageTask.isCancelled() || storageTask.state == PlaylistStorage.StorageState.FAILED)
                    return null;
                
                long ageMillis = now - storageTask.timestamp;

                // Example: maxAge of one day (86,400,000 ms) and a timestamp 90,000,000 ms old
                // makes the file stale. A timestamp in the future also counts as stale, and a
                // maxAge of 0 turns the check off.
                if (maxAge > 0L && (ageMillis < 0L || ageMillis > maxAge)) {
                	setStatus(PlaylistStatus.STALE);
                	
                    return null;
                }

                playlist = new Playlist(storageTask, this);
               	setStatus(PlaylistStatus.FRESH);
               	AudioService.onPlaylistLoaded(playlist);
                
                return playlist;
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            	
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
                
                return null;
            }
        
        return playlist;
    }

    private Playlist buildPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
    {
        Resources resources = getResources();
        
        if(resources == null)
            return null;

        String files[] = null;
        String titles[] = null;
        String descriptions[] = null;
        String types[] = null;

        // The builder keeps the playlist's id and title, and the lines below copy its source
        // class, position, order mode and folder, so the expanded playlist keeps them.
        expandTask = new PlaylistBuilder(playlist.id, playlist.title);

        if(expandTask == null)
            return null;

        // The four arrays are passed together to addTracks.
        files = resources.getStringArray(filesResId);
        titles = resources.getStringArray(titlesResId);
        descriptions = resources.getStringArray(descriptionsResId);
        types = resources.getStringArray(typesResId);
        expandTask.sourceClass = playlist.sourceClass;
        expandTask.position = playlist.position;
        expandTask.orderMode = playlist.orderMode;
        expandTask.folder = playlist.folder;
        return expandTask.addTracks(files, titles, descriptions, types).build();
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	DataOutputStream out = null;

    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);

            return;
        }
    	
       	setStatus(PlaylistStatus.SAVING);
        // A fresh storage task replaces the previous one; setting SAVING below overwrites whatever
        // state it had.
        storageTask = new PlaylistStorage(playlist);

        if(storageTask == null) {
        	return;
        }

    	try {
            storageTask.state = PlaylistStorage.StorageState.SAVING;

            try {
                // openFileOutput with MODE_PRIVATE writes to the app's private files directory and
                // replaces any existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                storageTask.write(out);
                storageTask.state = PlaylistStorage.StorageState.SAVED;
            } catch(IOException e) {
            	storageTask.state = PlaylistStorage.StorageState.FAILED;

            	// Rethrown after being marked FAILED, so the outer catch ends in ERROR_SAVING; the
            	// finally block closes the stream first.
            	throw e;
            } finally {
            	if (out != null) {
            		// flush and close can throw as well, and the outer catch reports that as a
            		// save error too.
            		out.flush();
            		out.close();
            	}
            }
            
        	setStatus(PlaylistStatus.SAVED);
        	Intent i = new Intent();
        	i.setAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	i.addCategory("android.intent.category.DEFAULT");
        	i.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", filename);
        	broadcaster.sendBroadcast(i);

        	// Returning here skips the error status and broadcast below.
        	return;
        } catch(IOException e) {
            e.printStackTrace();
        }

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit writes synchronously, so a getStatus call made right after sees the new value.
    	SharedPreferences preferences = getSharedPreferences("com.selsavia.mp3.Audio446191.PlaylistManager", MODE_PRIVATE);

    	if (preferences != null)
    		{
    			SharedPreferences.Editor editor = preferences.edit();

    			if (editor != null)
    			{
    				editor.putString("STATUS", status.name());
    				editor.commit();
    			}
    		}
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences("com.selsavia.mp3.Audio446191.PlaylistManager", MODE_PRIVATE);
    	
    	// Only setStatus writes this key, so the stored string is always a constant name that
    	// valueOf can map back.
    	if (preferences != null && preferences.contains("STATUS"))
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit LOAD intent aimed at this service class, with the age check turned
        // off.
        Intent intent = new Intent("com.selsavia.mp3.Audio446191.PlaylistManager.action.LOAD", null, context, Audio446191_PlaylistManager.class);
        intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
	}
	
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        // Carries the status from the most recent setStatus call, so callers set the status before
        // reporting an error.
        i.putExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	i.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	i.putExtra("com.selsavia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(i);
    }

    public static String getActionPrefix() {
    	// Every action and broadcast string used here starts with this prefix, followed by
    	// "action." or "broadcast.".
    	return "com.selsavia.mp3.Audio446191.PlaylistManager.";
    }
}
