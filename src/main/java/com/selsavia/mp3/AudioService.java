package com.selsavia.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist through MediaPlayer. Commands arrive as started intents (the
 * actions below), the state goes out as local broadcasts, and the bound activity reads the rest
 * through the getters. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.selsavia.mp3.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.selsavia.mp3.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.selsavia.mp3.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.selsavia.mp3.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.selsavia.mp3.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.selsavia.mp3.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.selsavia.mp3.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.selsavia.mp3.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selsavia.mp3.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_STATE_CHANGED = "com.selsavia.mp3.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selsavia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.selsavia.mp3.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.selsavia.mp3.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.selsavia.mp3.broadcast.ERROR";

	/**
	 * The running instance, read and written on the main thread only. The playlist manager's
	 * callbacks reach the player through it.
	 */
	private static AudioService runningService;

	/**
	 * Where the next prepared track starts, in milliseconds, when resumePlayback is set.
	 */
	public int startPosition;
	private boolean resumePlayback;

	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String downloadedPath;
	private int playerType;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A PLAY naming a playlist the service does not hold. It is kept until the manager delivers
	 * the list with that id.
	 */
	private Intent pendingPlay;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public void onDestroy() {
		if (runningService == this)
			runningService = null;
		releasePlayer();
		currentItem = null;
		pendingPlay = null;
		state = State.Stopped;
		if (playlist != null)
			playlist.playerState = State.Stopped;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				onPlayIntent(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				pendingPlay = null;
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null)
					playTrack(playlist.previous());
			} else if (ACTION_NEXT.equals(action)) {
				// Past the last track without ALL_TRACKS, next returns -1 and nothing changes
				if (playlist != null)
					playTrack(playlist.next(Playlist.AdvanceType.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * A PLAY that names a playlist (the download-and-play intent) waits for that list when the
	 * service holds another one or none: the manager is asked to load it through the intent's
	 * load intent, and onPlaylistLoaded (or onPlaylistExpanded) plays it.
	 */
	private void onPlayIntent(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlay = intent;
			sendLoadIntent(intent);
			return;
		}
		pendingPlay = null;
		if (playlist == null)
			return;

		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;

		// The paused track carries on where it was paused
		if (state == State.Paused && player != null && index == playlist.getCurrentIndex()
				&& AudioItem.isSame(playlist.getTrack(index), currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}
		playTrack(index);
	}

	private void sendLoadIntent(Intent playIntent) {
		PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called on the playlist manager's thread with the list it loaded.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningService;
				if (service != null && loaded != null && service.isPending(loaded)) {
					Intent play = service.pendingPlay;
					service.setPlaylist(loaded);
					service.onPlayIntent(play);
				}
			}
		});
	}

	/**
	 * Called on the playlist manager's thread with the list it expanded.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private boolean isPending(Playlist list) {
		return pendingPlay != null && list.id != null && list.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID));
	}

	/**
	 * Starts the track at index from its beginning (or from startPosition when resuming). An
	 * invalid index changes nothing.
	 */
	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getTrack(index);

		releasePlayer();
		currentItem = item;
		downloadedPath = item.isAsset() ? null : getDownloadedPath(item);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(State.Preparing);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				if (playlist.folder != null && playlist.folder.length() > 0)
					path = playlist.folder + "/" + path;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(downloadedPath != null ? downloadedPath : item.uri);
			}
			player.prepareAsync();
		} catch (Exception e) {
			// IOException for a missing file, IllegalArgumentException for a bad source
			onPlayerError();
			return;
		}
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra("com.selsavia.mp3.extra.NOW_PLAYING_TEXT", getTrackTitle());
		broadcast(textIntent);
	}

	/**
	 * The file of a track that the activity's cache map "audio_cache.dat" holds downloaded, or null
	 * when the map has none on disk.
	 */
	private static String getDownloadedPath(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		if (cache == null)
			return null;
		String path = cache.getFilePath(item.uri);
		return cache.getItem(item.uri).isDownloaded() && new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player)
			return;
		// The start position serves this track only
		if (resumePlayback && startPosition > 0)
			mp.seekTo(startPosition);
		resumePlayback = false;
		startPosition = 0;
		mp.start();
		setState(State.Playing);
	}

	/**
	 * Moves on by the playlist's repeat and shuffle modes: the same track for ONE_TRACK, round to
	 * the first for ALL_TRACKS, and a stop after the last otherwise.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		if (next == -1)
			stop();
		else
			playTrack(next);
	}

	/**
	 * Returns true so that MediaPlayer does not also call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			onPlayerError();
		return true;
	}

	private void onPlayerError() {
		String message = getString(R.string.error_playing_track, getTrackTitle());
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra("com.selsavia.mp3.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void pause() {
		if (state != State.Playing || player == null)
			return;
		player.pause();
		setState(State.Paused);
		broadcastPosition(player.getCurrentPosition());
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		if (state != State.Stopped)
			setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra("com.selsavia.mp3.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra("com.selsavia.mp3.extra.SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null)
			playlist.playerState = state;
	}

	public void setResumePlayback(boolean resumePlayback) {
		this.resumePlayback = resumePlayback;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	/**
	 * True while the active track comes from the network rather than the app's assets or a
	 * downloaded file.
	 */
	public boolean isStreaming() {
		return hasActiveTrack() && !currentItem.isAsset() && downloadedPath == null;
	}

	public boolean hasActiveTrack() {
		return state != State.Stopped && currentItem != null;
	}

	/**
	 * In milliseconds; -1 with no track, 0 while preparing.
	 */
	public int getCurrentPosition() {
		if (!hasActiveTrack() || player == null)
			return -1;
		if (state == State.Preparing)
			return 0;
		return player.getCurrentPosition();
	}

	/**
	 * In milliseconds; -1 while no track is prepared.
	 */
	public int getDuration() {
		if (!hasActiveTrack() || player == null || state == State.Preparing)
			return -1;
		return player.getDuration();
	}

	/**
	 * The active track's title, or its URI when it has none; empty with no track.
	 */
	public String getTrackTitle() {
		if (currentItem == null)
			return "";
		if (currentItem.title != null && currentItem.title.length() > 0)
			return currentItem.title;
		return currentItem.uri != null ? currentItem.uri : "";
	}

	public void seekTo(int millis) {
		if (player == null || (state != State.Playing && state != State.Paused))
			return;
		player.seekTo(millis);
		broadcastPosition(millis);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
