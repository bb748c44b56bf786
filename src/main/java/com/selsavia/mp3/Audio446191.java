/*
 * Shows one fixed list of audio tracks and controls its playback through a bound AudioService and
 * its downloads through a bound AudioCacheService. The list is built from four parallel
 * string-array resources, or, when Playlist.isExpandable says so, it is loaded, expanded and saved
 * by the Audio446191_PlaylistManager service and delivered by local broadcast. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters. While bound, the service connections hand the list to the player when the player
 * has no other list, start any requested auto-play and run a background task that reconciles each
 * row's cache state with the files and the player. Player broadcasts drive the seek bar, time
 * labels, title and play/pause buttons, and per-row context menu entries play, pause, download,
 * delete, share, show track info or set a track as a system sound after permission checks.
 */
package com.selsavia.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio446191 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.TrackClickListener {
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowInterstitial asks it
	 * with the "none" key.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * At most one reconcile task is kept: runCacheStateTask cancels the previous one before
	 * starting another, and onStop cancels it without starting a new one.
	 */
	private CacheStateTask cacheTask;
	/**
	 * Holds the cache service while cacheConnection is connected and null otherwise;
	 * handCacheStatusSource passes the current value on to the list adapter.
	 */
	private CacheStatusSource cacheStatusSource;
	/**
	 * True when the playlist manager builds the list. It survives rotation through the saved state
	 * and decides whether onStop saves the list and onRestart reloads or re-expands it.
	 */
	private boolean playlistIsExpandable;
	private boolean retainingConfig;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * start the spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	private static boolean firstLaunch = true;
	private boolean autoPlayFirst;
	// play the item at this index when binding to service
	private int autoPlayIndex = -1;
	// source ID
	int sourceId = -1;
	// Data to restore after rotation
	private String statusText;
	/**
	 * Last non-white background colour passed to onThemeColorsChanged and applied to the music
	 * controls bar.
	 */
	private int controlsBackgroundColor;

	
	@Override
	protected final boolean shouldShowInterstitial() {
		return adHelper.shouldShow(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio446191_activity_title);
	}

	@Override
	protected final void setupContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize members
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the title
		applyTitle(R.string.Audio446191_activity_title);
		
		// Show music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is optional in the layout; when it is there, the controls layout is swapped in
		// before any of the buttons below are looked up.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			// A null result hides the stub, so an empty area does not remain above the list.
			if (stubInflated == null)
				stub.setVisibility(View.GONE);
		}
		// set up controls listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Each button may be missing from a given layout, so each lookup is null-checked; the
		// activity itself handles every click in onClick.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		// Find the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip a relayout when the
		// adapter contents change.
		recyclerView.setHasFixedSize(true);

		// Create and associate a LayoutManager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Look up the source ID once
		if (sourceId == -1)
			sourceId = AppUtils.getSourceId(this);
		
		// Becomes true when the track info dialog was open or a lookup was pending before
		// rotation; it makes the saved playlist load below ask for age 0 instead of one day.
		boolean showRefresh = false;
		if (savedInstanceState != null) {
			// restore state on rotation
			showRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showRefresh;
			// Keeps the uri whose stream metadata failed last, so hasNewHtml does not start the
			// same failing lookup again after rotation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A pending lookup's item is restored so that the progress dialog, shown again by the
			// system, restarts the loader in onPrepareDialog.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showRefresh = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also writes statusText back, so the next save keeps the same title.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			// The value from before rotation is kept; it is recomputed below only when the
			// playlist manager is idle or on a fresh start.
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// check for an auto-play track
		Intent intent  = getIntent();
		if (intent != null) {
			// -1 means no track was requested. A requested index is used at most once:
			// audioConnection or refreshPlaylistView plays it and then resets the field to -1.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		autoPlayFirst = false;
		
		// While the manager is loading or expanding, no new request is sent; the activity waits
		// for the broadcast that the running job will send.
		boolean loadPlaylist = !Audio446191_PlaylistManager.isLoadingOrExpanding(this);
		
		// Create the playlist
		if (loadPlaylist) {
			playlistIsExpandable = Playlist.isExpandable(this);
			// Expandable lists come from the manager: the load request's result arrives in
			// PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is acceptable on a normal start. After a
				// rotation with the track info dialog open or a lookup pending, 0 is sent instead.
				loadPlaylist((!showingTrackInfo && !showRefresh) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable path: the list is built here on the main thread from the resource
				// arrays and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same list id is given when requestPlaylistExpand describes this list to the
				// manager.
				builder.listId = "Audio446191/playlist_871365_757457_446191";
				builder.loadState = Playlist.Builder.LoadState.LOADING;
				
				Resources res = getResources();
				String files[] = res.getStringArray(R.array.Audio446191_track_files);
				String titles[] = res.getStringArray(R.array.Audio446191_track_titles);
				String descriptions[] = res.getStringArray(R.array.Audio446191_track_descriptions);
				String sources[] = res.getStringArray(R.array.Audio446191_track_types);
				
				builder.tracks = null;
				builder.loadState = Playlist.Builder.LoadState.LOADING;
				// A break out of this labelled block skips the timestamp and the DONE state. When
				// the arrays are missing or differ in length, the block still finishes, with
				// tracks left null and loadState DONE.
				loadTracks: {
					// The track arrays must all be present and of the same length
					if (files != null && titles != null && descriptions != null && sources != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == sources.length) {
						builder.tracks = new ArrayList<>(files.length);
						for (int i = 0; i < files.length; i++) {
							if (builder.loadState == Playlist.Builder.LoadState.CANCELLED)
								break loadTracks;
							// valueOf throws IllegalArgumentException when a type string is not
							// the name of a TrackType constant, so every entry of the types array
							// must match one exactly.
							AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(sources[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = trackType;
							builder.tracks.add(itemBuilder.build());
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.loadState = Playlist.Builder.LoadState.DONE;
				}
				// Shuffle and repeat come from the stored preferences, not from the resources, so
				// the user's last choice carries over to a new list.
				builder.orderMode = Playlist.OrderMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				
				// Show the playlist
				refreshPlaylistView();
			}
		} else {
			// See if completing episode set expansion after resuming
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, only the flags are recomputed; after
				// rotation they come from the saved state instead.
				playlistIsExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistIsExpandable;
			}
			// The spinner is shown while an expansion is running; PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status hides it again.
			if (Audio446191_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		// Need to use music controls in this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// show the content ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is loaded into the layout's contentAdLayout; refreshAds reloads it the
		// same way.
		AdManager.loadContentAd(this, adLayout);
		
		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// initialize the theme colors
		applyThemeColors(-1);
	}
	
	/**
	 * A themeColor of -1 asks for the toolbar theme's foreground colour. If the theme does not
	 * define the attribute, accentColor keeps its current value. The secondary colour starts equal
	 * to the accent and is replaced by the theme's secondary colour when one exists.
	 */
	private void applyThemeColors (int themeColor) {
		// Supply -1 to use the theme color if it is available
		if (themeColor == -1) {
			int themeColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeColorResId != 0) // Returns 0 when theme doesn't define the attribute
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeColorResId));
		} else {
			this.accentColor = themeColor;
		}
		
		// Without a toolbar theme the indicators use the same colour as the other controls.
		this.secondaryColor = this.accentColor;
		
		// Derive the secondary color from the toolbar theme, if possible
		int themeColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeColorResId != 0) // Returns 0 when theme doesn't define the attribute
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeColorResId), this.accentColor);

		// Update the UI
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// Accent tints play, pause, prev and next and colours the title and both time labels; the
		// shuffle and repeat indicators get the secondary colour, which the update*Indicator
		// methods later re-tint by mode.
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
			
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
		
	}
	
	// Override to set the background color of the music controls and handle the received theme color
	@Override
	protected final void onThemeColorsChanged(int color, int themeColor) {
		// A white colour leaves the controls background unchanged, but the theme colour is still
		// applied below.
		if (color != Color.WHITE) {
			controlsBackgroundColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(themeColor);
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Get the player preference if available
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the media player service
		if (!serviceBound && !bindingInProgress) {
			// The flag stops a second bind before the first connects; it is cleared in onStop
			// only, together with serviceBound.
			bindingInProgress = true;

			Intent intent = new Intent(
					"com.selsavia.mp3.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					"com.selsavia.mp3.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Bind to the audio cache service
		if (!cacheServiceBound) {
			Intent intent = new Intent("com.selsavia.mp3.AudioCache.action.START", null, this, AudioCacheService.class);
			// Starting the cache service as well as binding it lets it keep running after onStop
			// unbinds; Android stops a started service only when it is stopped explicitly.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Register the service broadcast receiver
		if (audioServiceReceiver == null) {
			// These five player actions are the ones AudioServiceReceiver handles. Receivers go
			// through LocalBroadcastManager, so only broadcasts sent inside this app reach them.
			IntentFilter intentFilter = new IntentFilter("com.selsavia.mp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selsavia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selsavia.mp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selsavia.mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selsavia.mp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		// Register the "set ringtone" broadcast receiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selsavia.mp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selsavia.mp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		// Register playlist manager broadcast receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the UI
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Runs only when the activity returns from stopped, not on the first start. For an
		// expandable list, an EXPANDED status sends a new expansion request, and SAVED reloads the
		// saved file if it is at most a day old.
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio446191_PlaylistManager.getStatus(this);
			// Any other status leaves the current list as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load cached episodes
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The scroll position and player state are written on every pause, so refreshPlaylistView
		// can restore the scroll position after a restart.
		savePlaybackState();
		
		retainingConfig = false;
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		
		// reload the content ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);		
	}


	
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist, unless the playlist manager is saving or expanding it
		if (playlistIsExpandable && !Audio446191_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// The reconcile task reads this activity's fields from a background thread, so it is
		// cancelled before the services are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again; audioService itself stays set
			// until onDestroy.
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// The adapter gives up its cache source, so rows stop reading state from an unbound
			// service.
			cacheStatusSource = null;
			handCacheStatusSource();
		}
		if (audioServiceReceiver != null) {
			// Each receiver is unregistered and nulled, and the null lets onStart register a new
			// one.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// With seekBar null, progressUpdater stops rescheduling itself, and the next setTrackTitle
		// looks the title view up again.
		trackTitleView = null;
		seekBar = null;
		
		// make sure progress indicator is stopped
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// A running track info lookup is cancelled so its callback does not post dialog work to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item is saved only while a lookup is pending; onCreate treats its presence as a sign
		// that the dialog flow was interrupted.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing and its view exists;
		// otherwise the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View childView = trackInfoView.findViewById(R.id.scrollview);
			if (childView != null) {
				trackInfoScrollY = childView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the manager to read Audio446191_playlist.json. maxAge is in milliseconds: onCreate and
	 * onRestart pass DateUtils.DAY_IN_MILLIS, and onCreate passes 0 after rotation with the info
	 * dialog open or a lookup pending.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.selsavia.mp3.Audio446191.PlaylistManager.action.LOAD", null, this, Audio446191_PlaylistManager.class);
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", "Audio446191_playlist.json");
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist is handed over through the manager's static slot before the service is started,
	 * so the SAVE request finds the list to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selsavia.mp3.Audio446191.PlaylistManager.action.SAVE", null, this, Audio446191_PlaylistManager.class);
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", "Audio446191_playlist.json");
		Audio446191_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to CacheBinder and the service is taken from its serviceRef;
			// get() may return null, and the checks below allow for that.
			audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
			
			serviceBound = true;
			
			// Configure the UI
			updatePlaybackUi();
			
			// A paused track of this list makes the current time label blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			
			// Don't set another playlist if we're already playing podcast episodes
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the player has no tracks, it receives this list. If it holds the same list,
				// the activity adopts the player's instance so both share one current index. A
				// different list is left alone.
				if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// The adapter switches to the player's instance too; otherwise rows would show
					// the old object's current index.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// An explicit auto-play index wins. It is played only after the list has been
				// handed over, so the index refers to this list.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Configure indicator glyphs
			updateIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is registered in three cases: with no cache loaded it switches
			// straight to audio_cache.dat. With a different named cache, that cache is registered
			// and saved first, then switched. With a different but unnamed cache, it switches with
			// true as the second argument.
			audioCacheService = (AudioCacheService) ((CacheBinder) binder).serviceRef.get();
			
			cacheServiceBound = true;
			
			// Tell the cache service to register this cache, if needed (the filename must not be empty)
			AudioCacheService cacheService = audioCacheService;
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				// Example: currentFilename "other.dat" is registered, saved and replaced by
				// audio_cache.dat; a current filename equal to audio_cache.dat changes nothing.
				if (cacheService.currentCache == null) {
					// No cache loaded yet
					cacheService.switchCache(cacheFilename, false);
				} else if (!cacheFilename.equals(cacheService.currentFilename)) {
					if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
						// Register and save the current cache before switching
						AudioCacheService.registerCache(cacheService.currentFilename, cacheService.currentCache);
						cacheService.saveCache(cacheService.currentFilename);
						cacheService.switchCache(cacheFilename, false);
					} else {
						cacheService.switchCache(cacheFilename, true);
					}
				}
			}
			// Start the loader to merge the playlist cache, if there is a filename and
			// the cache file has not previously been marked "not found"
			String playlistCacheFilename = "Audio446191_cache.dat";
			if (playlistCacheFilename.length() > 0) {
				// The playlist's own cache file is merged into the current cache and then deleted,
				// unless the service has already marked it as not found or it is the current
				// cache.
				if (!AudioCacheService.isMarkedNotFound(cacheService, playlistCacheFilename)) {
					// if the playlist file is not the current file
					if (!playlistCacheFilename.equals(cacheService.currentFilename)) {
						Intent intent = new Intent(cacheService, AudioCacheLoader.class);
						intent.putExtra("com.selsavia.mp3.extra.FILENAME", playlistCacheFilename);
						intent.putExtra("com.selsavia.mp3.extra.MERGE_AND_DELETE", true);
						cacheService.startService(intent);
					}
				}
			}
			
			// Rows read their cache state from the service
			cacheStatusSource = cacheService;
			handCacheStatusSource();
			// Once the cache source is set, the rows' cache states are reconciled with the files
			// and the player.
			runCacheStateTask();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Rows lose their cache source, but audioCacheService keeps its last value.
			cacheServiceBound = false;
			
			cacheStatusSource = null;
			handCacheStatusSource();
		}
	};

	/**
	 * Created while the activity is built on the main thread, so runnables posted from loader
	 * callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The first call creates the adapter, with the activity as the first three arguments, and
	 * gives it the cache source. Later calls only swap the playlist in. Every call then reconciles
	 * cache states, restores the saved scroll row and, if the service is bound, tries the pending
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			// A new adapter needs the cache source at once, because the service may have connected
			// before the playlist existed.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			handCacheStatusSource();
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		runCacheStateTask();
		
		// Restore the list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex comes from savePlaybackState and is 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) 
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Autoplay the requested track if nothing else is playing
		if (playlist != null && audioService != null) {
			// The requested track is played only when the player is stopped, or paused on another
			// list. Example: the player is playing another list, so index 3 is not played, but it
			// is still cleared.
			if (autoPlayIndex >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without a requested index, track 0 is played only when autoPlayFirst is set;
				// otherwise the method ends here.
				if (!autoPlayFirst)
					return;
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					// No other track is playing
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}
	
	/**
	 * Hands the cache service to the list as its CacheStatusSource, or takes it back when null.
	 */
	private void handCacheStatusSource() {
		PlaylistAdapter adapter = recyclerView != null ? (PlaylistAdapter) recyclerView.getAdapter() : null;
		if (adapter != null)
			adapter.setCacheStatusSource(cacheStatusSource);
	}
	
	/**
	 * Without a cache service there is nothing to reconcile. A running task is cancelled so two
	 * tasks never write states at the same time.
	 */
	private void runCacheStateTask() {
		if (audioCacheService == null)
			return;
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheStateTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	// Brings the cache state of each playlist item in line with the files and the player
	static final class CacheStateTask extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Set by runCacheStateTask before execute. The class is static, so the activity is reached
    	 * only through this explicit field.
    	 */
    	Audio446191 activity;
    	
		/**
		 * Walks every track and returns a Boolean that tells whether any cache state changed. With
		 * a bound player it also marks the current item and resets stale playing states; without
		 * one it only checks files. isCancelled is tested before each track, so a cancelled run
		 * stops early.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean canUseExternalStorage = false;
				// A read-only mount still counts, because only the file's presence is checked.
				if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
					canUseExternalStorage = true;
				
				// Auto-download is read once per run, so queued items below follow the
				// connectivity at the start of the run.
				boolean autoDownload = ConnectivityChecker.canAutoDownload();
				AudioItem currentItem = null, item = null;
				String filename = null;
				if (activity.audioService != null) {
					int count = 0;
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Only when the player plays this list is its current item compared with the
					// rows; otherwise a placeholder from AudioItem.empty() is used.
					if (isPlayingThisPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					count = activity.playlist.getTrackCount();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						
						item = activity.playlist.getTrack(i);
						if (item != null) {
							filename = item.uri;
							
							// Compare item to the current item
							boolean isThisItem = false;
							// Uris are normalised and compared ignoring case, so two spellings of
							// the same address match the player's item.
							if (currentItem != null && item.uri != null && currentItem.uri != null)
								isThisItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								// A downloaded flag is trusted only if storage is usable, the
								// entry names a file and that file exists; otherwise the flag is
								// cleared.
								if (cacheItem.downloaded) {
									// Check the external storage setting
									boolean fileReady = (canUseExternalStorage && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));
									if (!fileReady) {
										activity.audioCacheService.setDownloaded(filename, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// A DOWNLOADED state without the flag is settled from the
									// file: the flag is set if the file exists, or the state goes
									// back to NONE. Both count as a change.
									boolean fileReady = (canUseExternalStorage && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));
									if (fileReady)
										activity.audioCacheService.setDownloaded(filename, true);
									else
										activity.audioCacheService.setState(filename, CacheItem.State.NONE);
									changed = true;
								}
								
								CacheItem.State currentState = cacheItem.state;
								// When auto-download is allowed, queued items start downloading if
								// they are cacheable and not live streams. Rows still marked
								// playing or streaming that are not the player's current item go
								// back to STOPPED.
								if (autoDownload && currentState == CacheItem.State.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if (currentState == CacheItem.State.PLAYING || currentState == CacheItem.State.STREAMING) {
									if (!isPlayingThisPlaylist || !isThisItem) {
										activity.audioCacheService.setState(filename, CacheItem.State.STOPPED);
										changed = true;
									}
								}
							}
							
							// The player's current item is marked STREAMING or PLAYING while
							// playing and PAUSED while paused, whether or not it had a cache
							// entry.
							if (isPlayingThisPlaylist && isThisItem) {
								// Mark the current item playing, streaming or paused
								if (activity.audioService.isPlaying()) {
									boolean streaming = activity.audioService.isStreaming();
									if (streaming)
										activity.audioCacheService.setState(filename, CacheItem.State.STREAMING);
									else
										activity.audioCacheService.setState(filename, CacheItem.State.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(filename, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run; playing states are left as they
					// are.
					int count = activity.playlist.getTrackCount();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						item = activity.playlist.getTrack(i);
						if (item != null) {
							filename = item.uri;
							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.downloaded) {
									boolean fileReady = (canUseExternalStorage && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));
									if (!fileReady) {
										activity.audioCacheService.setDownloaded(filename, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileReady = (canUseExternalStorage && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));
									if (fileReady)
										activity.audioCacheService.setDownloaded(filename, true);
									else
										activity.audioCacheService.setState(filename, CacheItem.State.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed to a Boolean, which onPostExecute unboxes.
			return changed;
		}

		/**
		 * Runs on the UI thread. A cancelled or unchanged run does not redraw, so a cancelled run
		 * leaves the list as it was.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			
		}
		
		
	}
	
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * STREAM until onStart reads the stored preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
	}
	
	// This method assumes a play request (it will not check visibility flags)
	private void playTrack(final int position) {
		// The visible list's index moves first, and the track is then read from the adapter's
		// playlist, which is normally the same instance.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getTrack(position);
		}
		
		// Nothing happens without both a track and a bound player. The player always gets this
		// list and starts at position 0, without resuming a saved position.
		if (item != null && audioService != null) {
            // Set the playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            
			// The play action comes from the service, and the extra tells it which index to start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// Pass the episode index
	        intent.putExtra("com.selsavia.mp3.extra.TRACK_INDEX", position);
	        
	        // Start streaming or playing the local file
	        startService(intent);

			// Update the UI in the next cycle
			trackTitleView = null;
			// If the player is not bound yet, the same play intent is used to bind it, and
			// audioConnection then updates the UI.
			if (!serviceBound) {
				// Bind to the audio service
				bindingInProgress = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				// Update the playback UI
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * The pause button shows only while playing and only when the player's list is this one.
	 * Example: the player is playing another list, so the play button stays visible here.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean visible = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Updates the seek bar and current time, then reposts itself after 1000 ms while the player is
	 * playing. The loop ends when audioService or seekBar is null or playback stops. A position of
	 * -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return; // Service needed to update seekbar progress
			
			SeekBar seekBar = Audio446191.this.seekBar;
			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	/**
	 * The two time labels and the title view are looked up lazily and cached; onStop nulls the
	 * title view so it is found again.
	 */
	private void setTotalTime(String newTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(newTime);
	}
	
	private void setCurrentTime(String newTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(newTime);
	}
	
	private void setTrackTitle(String newTitle) {
		// Save the title for rotation
		statusText = newTitle;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}
	
	/**
	 * Stopping needs the time view, so the blinker can end with the label visible instead of
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			Blinker timeBlinker = blinker;
			timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
			timeBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The running flag keeps the blinker from being posted twice when Paused arrives more than
	 * once.
	 */
	private void startBlinking() {
		if (blinker != null) {
			Blinker timeBlinker = blinker;
			if (!timeBlinker.running) {
				timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
				timeBlinker.running = true;
			}
		}
	}

	/**
	 * Toggled on each blink step; it decides whether the next step shows or hides the time label.
	 */
	private boolean blinkVisible = false;
	
	
	/**
	 * Each run swaps the current time label between visible and invisible; the Blinker decides
	 * when runs happen.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)  {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	
	/**
	 * Every broadcast is ignored unless the player is playing this list, so another list's
	 * playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Make sure this action is for the playlist being played
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.selsavia.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.selsavia.mp3.extra.STATE");
				// A missing or unknown state name makes valueOf throw, so the player must send an
				// exact State name.
				AudioService.State state = AudioService.State.valueOf(stateString);
				
				switch (state) {
					// Preparing shows the new title and the pause button and resets the progress
					// to 0 before the duration is known.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						setPlayPauseVisible(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						
						break;
					// The seek bar may have been nulled by onStop, so it is looked up again before
					// reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopBlinking();
						
						// The title is cleared unless it already shows the no-track text. Example:
						// statusText "Song A" becomes "".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi sets the duration and starts the progress loop.
					case Playing:
						updatePlaybackUi();
						setPlayPauseVisible(true);
						stopBlinking();
						
						break;
					// Paused shows the play button and blinks the time label until Preparing,
					// Playing or Stopped arrives.
					case Paused:
						setPlayPauseVisible(false);
						startBlinking();
						break;
					default:
						// Do nothing.
						break;
				}
				
				// Notify the adapter to render an updated view for each visible item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// Every state change redraws all rows and reconciles the cache states with the new
				// player state.
				runCacheStateTask();
			} else if ("com.selsavia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the position update is dropped; the next updatePlaybackUi
				// reads the position again.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.selsavia.mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.selsavia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.selsavia.mp3.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. Non-empty text is replaced by "" when the
				// player is stopped and the title shows anything but the no-track string.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				} else {
					setTrackTitle(getString(R.string.no_track));
				}
			} else if ("com.selsavia.mp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.selsavia.mp3.broadcast.ERROR".equals(action)) {
				// Error text takes the title's place and is saved as statusText, so it survives
				// rotation.
				String errorMessage = intent.getStringExtra("com.selsavia.mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!"com.selsavia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selsavia.mp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's five results: loaded or expanded lists replace the visible
	 * one, a missing saved file triggers an expansion, and an error status may stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it has no other playlist
				boolean isPlayingThisPlaylist = true;
				// Decided before the list is replaced: true when the player is bound and has no
				// list or the same list as the old visible one.
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					isPlayingThisPlaylist = false;
				
				// The stored modes override the ones saved in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The loaded list is taken from the manager's static slot; if it is empty nothing
				// changes.
				Playlist savedPlaylist = Audio446191_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This call already gives the list to the player when the player holds no list
					// or an equal one.
					syncWithServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateIndicators();
					
					// Save the playlist
					savePlaylist();
					// The new instance goes to the player only if it was playing this list or had
					// none.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					
					// Start blinking if paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}

			} else if ("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing to load, so the playlist contents are needed
				requestPlaylistExpand();
				
			} else if ("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the playlist to the service if it has no other playlist
				boolean isPlayingThisPlaylist = true;
				// Same decision as for a loaded list, but an expanded list is not saved here; the
				// expansion request asked the manager to save it itself.
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					isPlayingThisPlaylist = false;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist savedPlaylist = Audio446191_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateIndicators();
					
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// We may be finishing a configuration change
				hideRefreshAction();

			} else if ("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to see here
			} else if ("com.selsavia.mp3.Audio446191.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; save and load errors return without any
				// change. A status name that is not a PlaylistStatus constant makes valueOf throw.
				String stringStatus = intent.getStringExtra("com.selsavia.mp3.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					// A load error does not start an expansion here; PLAYLIST_NOT_LOADED does
					// that.
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	// Carries the play position over from the service's playlist and gives the service the new playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the player has a list, the play position is carried over into the new list. Then,
		// unless an early return below happens, the player gets the new list and starts from
		// position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Make sure the data used in the constructor is the same
				boolean samePlaylist = playlist == servicePlaylist;
				// The visible field, not the argument, is compared with the player's list. The
				// same object, or equal title, id, class, folder, modes, timestamp, tracks and
				// shuffle order, counts as the same and needs no search.
				if (!samePlaylist && playlist != null) {
					samePlaylist = ObjectUtils.equal(servicePlaylist.title, playlist.title);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.id, playlist.id);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.sourceClass, playlist.sourceClass);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.folder, playlist.folder);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.orderMode, playlist.orderMode);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.tracks, playlist.tracks);
					if (samePlaylist)
						samePlaylist = ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
				}
				// Different contents but not the same list, by isSameAs: the method returns, and
				// the player keeps its list and is not handed the new one.
				if (!samePlaylist) {
					// Only a list that isSameAs the player's gets its index carried over.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The player's index is kept if it is valid and its track is the player's
					// current item; otherwise the item is searched for in the new list.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getTrack(index), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist, by item or by file name
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							if (newPlaylist.tracks != null) {
								int count = newPlaylist.tracks.size();
								for (int i = 0; i < count; i++) {
									// First by AudioItem.equals, then by uri ignoring case.
									// Example: the current item is "a.mp3", held by the new list
									// at index 4, so the new index is 4.
									if (item.equals(newPlaylist.tracks.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = item.uri;
								if (newPlaylist.tracks != null && uri != null) {
									int count = newPlaylist.tracks.size();
									for (int i = 0; i < count; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// A failed search leaves index -1, which isValidIndex rejects, so the new list
					// keeps its own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player's state is copied, so savePlaybackState stores the real state.
				newPlaylist.playerState = audioService.getState();
			}
			// Start position 0 means the player does not resume a stored offset for the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	
	/**
	 * The stored name is read with OFF as its default. The fallbacks to the playlist, then the
	 * service, then OFF apply only when no preferences object is returned. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String repeatModeString = prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		// repeatMode stays null only when prefs was null.
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String shuffleModeString = prefs.getString(PREFS_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, the player state name and the current track index in the
	 * activity's private preferences. Nothing is stored when there is no layout manager.
	 */
	private void savePlaybackState() {
		// Save the list position for returning to the current music track
		if (layoutManager != null) {
			// Get the position of the first visible child
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example an empty list or one row
			// taller than the screen. It is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
		
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					// The state and track index are written only when a list exists; listIndex is
					// written in either case.
					prefsEditor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						String mode = playlist.playerState.name();
						prefsEditor.putString("playerState", mode);
						int trackIndex = playlist.getCurrentIndex();
						prefsEditor.putInt("currentTrack", trackIndex);
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the visible list, reshuffling it for SHUFFLE, and to the player's list.
	 * It then updates the indicator, stores the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (this.playlist != null) {
			playlist.shuffleMode = mode;
			// Each switch to SHUFFLE draws a new order, even if the list was already shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The player reuses the visible order when it has no tracks or the same number of
			// tracks. Example: an order of 10 and 10 tracks is copied; with 12 tracks the player
			// shuffles on its own.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shared = false;
				if (playlist != null) {
					// Reuse the visible playlist's shuffle order if it fits the service's tracks
					if (playlist.shuffleOrder != null && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						shared = true;
					}
				}
				// If nothing was copied, the player shuffles its list on its own, so the two
				// orders may differ.
				if (!shared) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String modeName = mode.name();
				prefsEditor.putString(PREFS_KEY_SHUFFLE_MODE, modeName);
				prefsEditor.commit();
			}
		}
		
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Sets the mode on the player and on the visible list, then updates the indicator, stores the
	 * mode and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String modeName = mode.name();
				prefsEditor.putString(PREFS_KEY_REPEAT_MODE, modeName);
				prefsEditor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}
	
	/**
	 * Both modes are kept in a named preferences file, apart from the activity's own preferences
	 * that hold listIndex.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.selsavia.mp3.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * These keys name the stored modes; changing them loses the user's saved modes.
	 */
	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of stacking messages.
	 */
	private Toast statusToast = null;
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) { 
		        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    } 
			if (statusToast != null) {
				statusToast.setText(text); 
				statusToast.show();
			}
		}
	}
	
	/**
	 * Rebuilds the control bar from the player: the seek range, position, both times, the title,
	 * the play/pause button and the seek listener. It also starts the progress loop while playing.
	 */
	private void updatePlaybackUi() {
		// Get the seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// No seek bar in the layout means no controls to update.
		if (seekBar == null)
			return;
		
		
		// Set up the seek bar and current time views
		if (audioService == null || !isPlayingThisPlaylist()) {
			// Without a player, or when it plays another list, every control is reset, the
			// no-track title is shown and all rows redraw.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}
		seekBar.setEnabled(true);

		// Without an active track, only the progress is cleared; the listener and buttons are
		// still set below.
		if (audioService.hasActiveTrack()) {
			int currentPosition = 0;
			int seekMax = 0;

			// Update the seek bar
			seekMax = audioService.getDuration();
			seekBar.setMax(seekMax);
			// The service title replaces the current one only if none is shown or it is the
			// no-track text, so an error or broadcast title is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getTrackTitle());

			currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}

			// Each call while playing posts the updater once more.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		} else {
			seekBar.setProgress(0);
		}

		// Only user drags seek. The player seeks only when it plays this list, but the time label
		// follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService == null)
						return;
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}
		});
		
		setPlayPauseVisible(audioService.isPlaying());

		return;
	}

	
	/**
	 * True only while both the player and the visible list exist and isSameAs matches them.
	 */
	private boolean isPlayingThisPlaylist () {
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		return isPlaying;
	}
	
	/**
	 * Non-null only while the menu has the refresh item; showRefreshAction and hideRefreshAction
	 * need it.
	 */
	private MenuItem refreshMenuItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide the Share action
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Share is forced into the action bar with its own icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Show the refresh action only for expandable playlists
		if (needRefreshAction) {
			// The pending spinner request from startup is applied here, once the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The base class adds its common items and gives the return value.
		return super.onCreateCommonOptionsMenu(inflater, menu);
	}	
	
	/**
	 * Each time the menu opens, the radio items for shuffle and repeat are checked from the stored
	 * modes.
	 */
	@Override 
	public boolean onPrepareOptionsMenu (Menu menu) {
		
		MenuItem shuffleGroupItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleGroupItem != null) {
			SubMenu shuffleMenu = shuffleGroupItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any shuffle mode except SEQUENTIAL checks the on item.
				int shuffleItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem checkedItem = shuffleMenu.findItem(shuffleItemId);
				if (checkedItem != null)
					checkedItem.setChecked(true);

			}
		}
		MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
		if (repeatGroupItem != null) {
			SubMenu repeatMenu = repeatGroupItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				// Mode OFF, or any mode not listed, checks the off item.
				switch (mode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(repeatItemId);
				if (checkedItem != null)
					checkedItem.setChecked(true);

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that set handled are consumed here; the rest, including both shuffle items, are also
	 * passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This menu item only shows a message.
		case R.id.goto_current_track:
			Toast.makeText(Audio446191.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Shuffle works without a list; repeat items below need one and do nothing without it.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// The share text is built from the player's active track if there is one, otherwise from
		// the visible list's current track, and at last from the app title.
		case R.id.share:
			// Send the title as text
			String title = "";
			// Example: title "Song" with shouldShareUri true gives the listening_to text for
			// "Song", a space and the uri.
			if (audioService != null && audioService.hasActiveTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					title = getString(R.string.listening_to, trackTitle);

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri()) {
					if (title.length() > 0)
						title += " ";
					title = title + currentItem.uri;
				}
			} else {
				// An index of -1 means no current track, so the title stays empty.
				if (playlist != null && playlist.getCurrentIndex() != -1)
					title = getNowPlayingText(playlist.getCurrentTrack());
			}
			// If the title is empty, share the app title instead
			if (title.length() == 0)
				title = getString(R.string.listening_to, AppUtils.getAppTitle(this, sourceId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			// update the current (new) playlist in the service and save
			savePlaybackState();
			// The scroll row and state are saved before the list is rebuilt by expansion.
			requestPlaylistExpand();
			handled = true;

			break;
		case R.id.stop:
			// stop the audio service
			if (audioService != null) {
	            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
	        }
			handled = true;
			break;
		}
		// The base class gets any item not consumed here.
		return handled || super.onOptionsItemSelected(item);
	}
	
	// Extend the onContextItemSelected method to handle the Audio menu options
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index in the list, set in onCreateTrackContextMenu; -1 goes to
		// the base class.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		
		// The group id picks the action; the MENU_ID_ constants below list the groups.
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_ID_TRACK_INFO:
				// Only the item is stored here; onPrepareDialog for the progress dialog starts the
				// matching loader.
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					}
				}
				break;
			
			case MENU_ID_SET_RINGTONE:
				// The system sound actions first need the WRITE_SETTINGS grant;
				// setRingtoneWithPermission then checks storage permission too.
				if (ringtoneMenuEnabled == true) {
					if (hasWriteSettingsPermission() == true) {
						setRingtoneWithPermission(MENU_ID_SET_RINGTONE, position);
					} else {
						requestWriteSettingsThenSet(MENU_ID_SET_RINGTONE, position);
					}
				}
				break;
			case MENU_ID_SET_NOTIFICATION_SOUND:
				if (notificationMenuEnabled == true) {
					if (hasWriteSettingsPermission() == true) {
						setRingtoneWithPermission(MENU_ID_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsThenSet(MENU_ID_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case MENU_ID_SET_ALARM_SOUND:
				if (alarmMenuEnabled == true) {
					if (hasWriteSettingsPermission() == true) {
						setRingtoneWithPermission(MENU_ID_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsThenSet(MENU_ID_SET_ALARM_SOUND, position);
					}
				}
				break;
			case MENU_ID_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					// The text comes from getNowPlayingText; failures show a toast and start no
					// share.
					if (playlist != null) {
						AudioItem audioItem = playlist.getTrack(position);
						if (audioItem != null) {
							final String title = getNowPlayingText(audioItem);
							
							// If the title is empty, share the app title instead
							String message = title;
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppUtils.getAppTitle(this, sourceId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
						startActivity(intent);
				}
				break;
			case MENU_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Two request codes from RequestCodes.next keep the play PendingIntent and
						// the load PendingIntent from replacing each other.
						final int requestCode = RequestCodes.next();
						Playlist inCachePlaylist = playlist;
						String inCacheTitle = audioItem.title;
						
						Intent playIntent = new Intent("com.selsavia.mp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.selsavia.mp3.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.selsavia.mp3.extra.PLAYER_TYPE", 0);
						if (inCachePlaylist != null) {
							playIntent.putExtra("com.selsavia.mp3.extra.PLAYLIST_ID", inCachePlaylist.id);
						}
						playIntent.putExtra("com.selsavia.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446191_PlaylistManager.getActionPrefix());
						if (inCacheTitle != null && !inCacheTitle.isEmpty())
							playIntent.putExtra("com.selsavia.mp3.extra.TITLE", inCacheTitle);
						// Now create the load intent
						Intent loadIntent = Audio446191_PlaylistManager.createLoadIntent(this, "Audio446191_playlist.json");
						// The play intent carries a PendingIntent that reloads the saved playlist
						// file, together with the list id and the manager prefix.
						playIntent.putExtra("com.selsavia.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						// Create a pending intent to play the track once it is downloaded
						PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// The download is started with an auto-play PendingIntent that plays the
						// track once its file is ready.
						if (autoplayPendingIntent != null) {
							// A bound cache service gets a direct call; otherwise a DOWNLOAD
							// intent with the same extras starts it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
							} else {
								Intent intent = new Intent("com.selsavia.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selsavia.mp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selsavia.mp3.extra.AUTOPLAY", true);
								intent.putExtra("com.selsavia.mp3.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;			
			case MENU_ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(position);
					// Only cacheable, non-live items can be downloaded; other items are ignored
					// without a message.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.selsavia.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selsavia.mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selsavia.mp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;			
			case MENU_ID_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getTrack(position);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String uri = audioItem.uri;
						// Only queued or running downloads are cancelled; the cancel intent
						// carries the uri, the current time and the current cache filename.
						if (cacheService.currentCache != null && uri != null && uri.length() > 0) {
							CacheItem.State cacheState = cacheService.currentCache.getState(uri);
							// Only queued or running downloads can be cancelled
							if (cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING) {
								// The cancel goes to FileDownloader through the cache service's
								// application context.
								Intent intent = new Intent("com.selsavia.mp3.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.selsavia.mp3.extra.FROM_URI", uri);
								intent.putExtra("com.selsavia.mp3.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.selsavia.mp3.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
								cacheService.startService(intent);
							}
						}
					}
				}
				break;
			case MENU_ID_PLAY_TRACK:
				playTrack(position);
				break;
			case MENU_ID_PLAY_NOW:
				{
					playTrack(position);
				}
				break;
			case MENU_ID_PAUSE_TRACK:
				// Pause and stop act only when the player plays this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null) {
					boolean pausingThis = playlist.isSameAs(audioService.getPlaylist());
					if (pausingThis && playlist.isCurrentTrack(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case MENU_ID_STOP_TRACK:
				if (audioService != null && playlist != null) {
					boolean stoppingThis = playlist.isSameAs(audioService.getPlaylist());
					if (stoppingThis && playlist.isCurrentTrack(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case MENU_ID_REPLAY_TRACK:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean replayingThis = playlist.isSameAs(audioService.getPlaylist());
					// For the current track, the player seeks to 0 and the stored position is
					// reset. For another track, only the stored position is reset.
					if (replayingThis && playlist.isCurrentTrack(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPlayPosition(playlist.getTrackUri(position), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlayPosition(playlist.getTrackUri(position), 0);
						changed = true;
					}
					if (changed) {
						// Needed to make the 'play position' show 0:00
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_ID_DELETE_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(position);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// it.
						if (audioCacheService != null)
							audioCacheService.delete(audioItem.uri);
						else {
							Intent intent = new Intent("com.selsavia.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selsavia.mp3.extra.FROM_URI", audioItem.uri);
						
							startService(intent);
						}
					}
				}
				break;
			default:
				// Not an ID we recognize
				return super.onContextItemSelected(item);
		}
		return true;
	}
	// Context menu group IDs
	private static final int MENU_ID_SET_RINGTONE = 1;
	private static final int MENU_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_SET_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_PLAY_TRACK = 14;
	private static final int MENU_ID_PLAY_NOW = 15;
	private static final int MENU_ID_PAUSE_TRACK = 16;
	private static final int MENU_ID_STOP_TRACK = 17;
	private static final int MENU_ID_REPLAY_TRACK = 18;
	private static final int MENU_ID_DELETE_TRACK = 19;
	
	/**
	 * Each flag enables a context menu group or the share action; all start true.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	// The item ID of each context menu entry is the track index in the playlist.
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
		// Entries are added only for a valid index, and track info only when the item exists. The
		// ringtone entry also needs phone hardware, as isPhoneAvailable reports.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem audioItem = playlist.getTrack(itemId);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Each entry has its group as the action and the track index as its item id.
				menu.add(MENU_ID_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Offer the option to set the item as a ringtone, if the device is a phone
			if (ringtoneMenuEnabled && isPhoneAvailable())
				menu.add(MENU_ID_SET_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
			// Offer the option to set the item as a notification sound
			if (notificationMenuEnabled)
				menu.add(MENU_ID_SET_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
			// Offer the option to set the item as an alarm sound
			if (alarmMenuEnabled)
				menu.add(MENU_ID_SET_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
			// Offer the option to share the item
			if (shareMenuEnabled)
				menu.add(MENU_ID_SHARE, itemId, 0, R.string.audio_context_menu_share);
		}
	}
	

	/**
	 * Called after the storage permission request. Grants are matched by request code, and the
	 * pending fields are cleared for every code.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The first three group ids also serve as permission request codes, so the code tells
        // which sound type was asked for.
        switch (requestCode) {
            case MENU_ID_SET_RINGTONE:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ID_SET_NOTIFICATION_SOUND:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ID_SET_ALARM_SOUND:
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
       
        // Cleared even when denied, so a later grant cannot act on a stale track.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }
	
	/**
	 * Records the pending request, asks for storage permission if it is missing, showing the
	 * rationale dialog first when needed, and otherwise sets the sound at once.
	 */
	private void setRingtoneWithPermission(int menuId, int itemId) {
		permissionRequestType = menuId;
		permissionTrackIndex = itemId;
		
		// Without the permission, the method returns; onRequestPermissionsResult completes the
		// action later with the stored index.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button sends the request, with the stored type as its
						// code.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio446191.this,
				                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                        permissionRequestType);
								return;
							// The negative button falls through to default and clears the pending
							// request.
							case DialogInterface.BUTTON_NEGATIVE:
								
							default:
								permissionRequestType = -1;
								permissionTrackIndex = -1;
						}
					}
				};
				// Dismissing the dialog by back or outside touch also clears the pending request.
				showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                menuId);
			return;
		}
		// Permission is already granted, so the sound type is chosen from the menu id; an unknown
		// id does nothing.
		switch (menuId) {
			case MENU_ID_SET_RINGTONE:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_ID_SET_NOTIFICATION_SOUND:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ID_SET_ALARM_SOUND:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		// The request is done, so the pending fields go back to -1.
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * -1 means no request pending; onActivityResult resumes only when both are set.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.permission_ok, clickListener)
				.setNegativeButton(R.string.permission_cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * volatile, so a value written on another thread is seen by hasNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * These fields hold the info dialog's state; onSaveInstanceState keeps them across rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Non-null only while a lookup is pending; it is the item the progress dialog loads.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Clears the task and item, then posts the dialog work to the main thread. That work removes
	 * the progress dialog, builds the title and stream status text, clears artist, album and year,
	 * and shows the info dialog.
	 */
	void onTrackInfoLoaded(final AudioItem forItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (mainHandler != null) {
			// The work is posted because a loader may call this from another thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					// The empty info is compared by reference with the shared TrackInfo.empty()
					// instance.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = forItem.title + newLine + newLine + trackInfo.getSongTitle();
						else
							trackInfoTitle = forItem.title;
						// A status of 0 picks the offline string; the following lines add
						// listeners, peak and maximum listeners and bitrate, each on its own line.
						trackInfoShoutcast = getString(trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
						getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
						getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
						getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
						getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = forItem.title;
						trackInfoShoutcast = "";
					}
					// This path never fills artist, album or year, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = forItem.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
				}
			});
		}
	}
	
	/**
	 * Set each time the info dialog is created; onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	
	/**
	 * The next info dialog is built anew with fresh views.
	 */
	static void refreshTrackInfoViews(Audio446191 audio) {
		// removeDialog also dismisses the dialog if it is showing.
		audio.removeDialog(DIALOG_TRACK_INFO_ID);
	}
	
	/**
	 * The next info dialog opens at the top.
	 */
	static void updateTrackInfoLayout(Audio446191 audio) {
		audio.trackInfoScrollY = 0;
	}
	
	/**
	 * The lookup is over: its task and item are dropped.
	 */
	static void clearTrackInfoLoading(Audio446191 audio) {
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
	}
	
	/**
	 * True for a non-null string different from the last failing one. Example: lastBadHtml "x" and
	 * html "x" give false.
	 */
	private boolean hasNewHtml(String html) {
		boolean hasNewHtml = false;
		if ((html != null) && !html.equals(lastBadHtml))
			hasNewHtml = true;		
	
		return hasNewHtml;
	}
	
	/**
	 * The running loader; cancelling the progress dialog cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The system caches each dialog after creation, so this runs once per id until removeDialog.
	 * The info dialog inflates a new view; the progress dialog cancels its task when cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dismiss and cancel both clear showingTrackInfo, so the dialog does not reopen after
			// rotation.
			case DIALOG_TRACK_INFO_ID:
				// Inflate the contents of the dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Construct and return the dialog
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.track_info_dismiss, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The Dismiss button was clicked
							showingTrackInfo = false;
						}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			// An indeterminate progress dialog is shown while a loader runs.
			case DIALOG_TRACK_INFO_PROGRESS_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling drops the task and item and removes the dialog, so the next
						// lookup builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Fills the info dialog from the stored fields, or, for the progress dialog, starts the loader
	 * that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is filled only while showingTrackInfo is set and its view exists.
		if (id == DIALOG_TRACK_INFO_ID && showingTrackInfo) {
			if (trackInfoView == null)
				return;
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleText.setText(trackInfoTitle);
				else
					titleText.setText(getString(R.string.track_has_no_title));
			}
			// Each section's heading, line and text are shown together when the value is non-empty
			// and hidden together otherwise; album, year, stream status and description follow the
			// same pattern.
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueText != null) {
					valueText.setText(trackInfoArtist);
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueText != null) {
					valueText.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueText != null) {
					valueText.setText(trackInfoAlbum);
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueText != null) {
					valueText.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueText != null) {
					valueText.setText(trackInfoYear);
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueText != null) {
					valueText.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueText != null) {
					valueText.setText(trackInfoShoutcast);
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueText != null) {
					valueText.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueText != null) {
					valueText.setText(trackInfoDescription);
					valueText.setVisibility(View.VISIBLE);
					
					// Restore the scroll position of the dialog
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// Posted so the scroll happens after layout; scrolling before that would have
					// no effect.
					if (scrollView != null) {
						
						// Post a runnable to the scroll view
						scrollView.post(new Runnable() {
						        @Override
						        public void run() {
						        	scrollView.scrollTo(0, trackInfoScrollY);
						        }
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueText != null) {
					valueText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS_ID){
			// Live streams load stream metadata, assets are read through a file descriptor, and
			// other items through the stream loader. Without an item, the dialog is removed.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A stream whose metadata failed last time is shown without it, so no lookup is
				// repeated.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamMetadataLoader.OnAvailableListener listener = new StreamMetadataLoader.OnAvailableListener() {
							@Override
							public void trackInfoAvailable(TrackInfo trackInfo, String html, Throwable error) {
								// On error, the html is remembered for hasNewHtml, and the item is
								// shown with empty info.
								if (error != null) {
									// Remember the failing page so it is not loaded again
									lastBadHtml = html;
									onTrackInfoLoaded(item, TrackInfo.empty());
								} else {
									onTrackInfoLoaded(item, trackInfo);
								}
							}
						};
						StreamMetadataLoader loader = new StreamMetadataLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
						return;
					}
					// The stream's metadata failed before, so show the item without it
					onTrackInfoLoaded(item, TrackInfo.empty());
					return;
				}
				// Non-live items use TrackMetadataDialogCallback, which reports back to this
				// activity.
				trackInfoItem = item;
				TrackInfoCallback listener = new TrackMetadataDialogCallback(this, item);
				// Assets are opened through an AssetFileDescriptor; the path is prefixed with the
				// list folder.
				if (item.isAsset()) {
					AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
					trackInfoTask = loader;
					try {
						String filePath = item.uri;
						String basePath = playlist.folder;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
						// folder leaves the uri unchanged.
						if (basePath != null && !"".equals(basePath))
							filePath = basePath + "/" + filePath;
						loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						
						// A missing asset clears the lookup and posts TrackInfoErrorRunnable
						// instead of running a loader.
						trackInfoTask = null;
						trackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new TrackInfoErrorRunnable(this));
						}
						return;
					}
				}
				// Any other item goes to the stream loader with its uri.
				StreamTrackInfoLoader loader = new StreamTrackInfoLoader(listener);
				trackInfoTask = loader;
				loader.execute(new String[]{item.uri});
				return;
			}
			// Posted, so the dialog is removed after the system finishes showing it.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					}
				});
			}
		}
	}
	
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog hands any other id to the base
	 * class.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

	/**
	 * Without a menu item yet, the request is saved for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Show at startup, when the menu is available
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Always clears the pending request, even when there is no menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Sends the manager a list description, the four resource array ids and the file to save into,
	 * then shows the spinner. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.selsavia.mp3.Audio446191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446191_PlaylistManager.class);
		
		
		// Describe the playlist
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.listId = "Audio446191/playlist_871365_757457_446191";
		builder.orderMode = Playlist.OrderMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The description goes through the manager's static slot before the intent is started.
		Audio446191_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set the RES_ID extras
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446191_track_files);
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446191_track_titles);
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446191_track_descriptions);
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446191_track_types);
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.FILENAME", "Audio446191_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// save.
		intent.putExtra("com.selsavia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		showRefreshAction();
	}
	
	
	/**
	 * Hands the track to SetRingtoneService with the list folder and sound type. It does this only
	 * with mounted storage (read-only is not enough), a valid track that is not a live stream and,
	 * for ringtones, phone hardware.
	 */
	private void setAsSound(int itemId, int soundType) {
		// Each failed check shows its own toast and returns.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId))
					item = playlist.getTrack(itemId);
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Don't try to set a live stream as a sound
						String soundName = getSoundTypeName(soundType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs phone hardware; notification and alarm sounds do not.
					if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// Don't try to set Ringtone on a device without a phone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				
					// The result comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selsavia.mp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selsavia.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selsavia.mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Before API 23 (M) there is no runtime check, so the grant is assumed.
	 */
	private boolean hasWriteSettingsPermission () {
		boolean pass = false;
		
		// On M and later, Settings.System.canWrite reports the user's grant for this app.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    boolean canWrite = Settings.System.canWrite(this);
		    if (canWrite) {
		    	pass = true;
		    }
		} else {
			pass = true;
		}
		return pass;
	}
	
	/**
	 * Stores the pending request and asks the user to open the system screen for the
	 * write-settings grant.
	 */
	private void requestWriteSettingsThenSet (int requestType, int itemPosition) {
		permissionRequestType = requestType;
		permissionTrackIndex = itemPosition;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The system screen is opened for this package; onActivityResult picks up
						// the return.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selsavia.mp3"));
						// Request code 50 is how onActivityResult knows this screen has returned.
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						
					default:
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		};
		showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	
	/**
	 * On return from the settings screen, the pending request resumes if the grant was given;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 50) {
			if (hasWriteSettingsPermission() == true) {
				// The request resumes through setRingtoneWithPermission, which still checks
				// storage permission.
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					// Now set the ringtone
					setRingtoneWithPermission(permissionRequestType, permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reports a phone unless the telephony manager says PHONE_TYPE_NONE.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// No telephony manager at all is treated as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				// Any other type throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Builds the share text: the title with any artist, album and year in parentheses, followed by
	 * the uri when the item allows sharing it. The uri alone is used when there is no title. The
	 * result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText (AudioItem item) {
		String name = "";
		
        if (item != null) {
        	String title = item.title, artist = item.artist, album = item.album, year = item.year;
        	if (title != null && title.length() > 0) {
        		name = title;
        		// If any extra data is present, add it to the title
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		// Example: title "Song", artist "Band", album "LP" gives "Song (Band, LP)"; with
        		// only an album it gives "Song (LP)".
        		if (hasArtist || hasAlbum || hasYear) {
        			String dataString = name + " (";
        			if (hasArtist) {
        				dataString += artist;
        				if (hasAlbum)
        					dataString += ", " + album;
        				if (hasYear)
        					dataString += ", " + year;
        			} else if (hasAlbum) {
        				dataString += album;
        				if (hasYear)
        					dataString += ", " + year;
        			} else if (hasYear) {
        				dataString += year;
        			}
        			dataString += ")";
        			name = dataString;
        		}
        		
        		// Add the item's address when it should be shared
        		if (item.shouldShareUri()) {
        			if (name.length() > 0)
        				name += " ";
        			name += item.uri;
        		}
        	} else {
        		// Without a title, the uri is used, or an empty name if there is none.
        		String fileName = item.uri;
        		if (fileName != null && fileName.length() > 0)
        			name = item.uri;
        	}
        }
    		
		return getString(R.string.listening_to, name);
	}
	
	/**
	 * Handles clicks from the control bar buttons, which onCreate bound to this activity.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		
		int id = view.getId();
		// Play gives the player this list and asks for the visible list's current index, or 0
		// without a list.
		if (id == R.id.play) {
			if (audioService == null)
				return;
			
            // Set the playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            
			// Pause and stop also go to the player as actions.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Pass the episode index
	        intent.putExtra("com.selsavia.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	        // Pass the player
	        intent.putExtra("com.selsavia.mp3.extra.PLAYER_TYPE", 0);
	        startService(intent);
	        return;
		}
		if (id == R.id.pause) {
			if (audioService == null)
				return;
			
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
			return;
		}
		if (id == R.id.stop) {
			if (audioService == null)
				return;
			
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
			return;
		}
		if (id == R.id.prev) {
			// If the player plays this list, prev and next go to it; otherwise only the visible
			// list's index moves and the rows redraw.
			if (isPlayingThisPlaylist()) {
            	Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
    			startService(intent);
            } else {
            	// Without a list, a toast is shown instead.
            	if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
            	} else {
					Toast.makeText(Audio446191.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }
            return;
		}
		if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
            	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    			startService(intent);
            } else {
            	if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
            	} else {
					Toast.makeText(Audio446191.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }
            return;
		}
		// Handle the shuffle and repeat buttons
		if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
			// step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
		return;
	}
	
	/**
	 * SEQUENTIAL and any unknown mode show the shuffle icon in the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only re-tints the current icon with the accent colour.
				case SHUFFLE:
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * OFF and any unknown mode show the repeat icon in the secondary colour; ONE_TRACK and
	 * ALL_TRACKS use the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK is the only mode with its own repeat-one icon.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {}
}
