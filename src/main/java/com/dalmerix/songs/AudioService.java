/*
 * Turns start intents into MediaPlayer work on the main thread. PLAY picks or loads a playlist and
 * an index. playCurrent builds a fresh player for each track, from an asset, a cached file or the
 * network. The prepared, completion and error callbacks then move playback through Preparing,
 * Playing, Paused and Stopped. Every state change is copied into the held playlist and broadcast
 * locally, along with track and now-playing text changes. The playlist manager reaches the running
 * instance through static hooks that post back to the main thread, and that is how a deferred PLAY
 * finishes once its playlist loads.
 */
package com.dalmerix.songs;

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

import com.dalmerix.songs.Playlist.AdvanceReason;
import com.dalmerix.songs.Playlist.RepeatMode;
import com.dalmerix.songs.Playlist.ShuffleMode;

/**
 * Plays the current item of the playlist it holds with MediaPlayer, driven by the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions, and tells the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	/**
	 * Stopped is the start state, and the state after stop or an error.
	 */
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.dalmerix.songs.audio.action.";
	private static final String EXTRA = "com.dalmerix.songs.extra.";

	/**
	 * The running service, for the playlist manager's calls from its worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Where the next prepared track starts, in ms. Used once, then reset to 0.
	 */
	int startPosition;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * A new player is made for each track; it is null between releasePlayer and the next
	 * playCurrent.
	 */
	private MediaPlayer player;
	/**
	 * Kept apart from the playlist's current item, so PLAY can tell whether the requested track is
	 * already the one playing.
	 */
	private AudioItem currentItem;
	/**
	 * True only between onPrepared and the next release; the position and duration queries depend
	 * on it.
	 */
	private boolean prepared;
	private boolean streaming;
	/**
	 * Set when a passing loss of audio focus paused playback, so that regaining it resumes.
	 */
	private boolean autoResume;
	/**
	 * A PLAY for a playlist this service does not hold waits here until that playlist is loaded.
	 */
	private String pendingPlaylistId;
	/**
	 * The track index to select when the pending playlist arrives; it is -1 when the PLAY named no
	 * track.
	 */
	private int pendingIndex;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate () {
		super.onCreate();
		// Bound to the main looper, so the static hooks called from the manager's worker thread do
		// their work on the main thread.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published as soon as the service is created, so the hooks can reach it before any PLAY
		// arrives.
		instance = this;
	}

	@Override
	public void onDestroy () {
		releasePlayer();
		getAudioManager().abandonAudioFocus(this);
		// A newer instance may already have replaced this one, so the reference is cleared only
		// while it still points here.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind (Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches none of the branches, so nothing
		// happens.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// PREVIOUS and NEXT play only when the playlist reports that it moved.
			if (playlist != null && playlist.moveToPrevious()) {
				playCurrent();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY naming a playlist this service does not hold sends its load intent and plays once the
	 * manager reports the playlist loaded. Playing the item already current resumes it instead.
	 */
	private void play (Intent intent) {
		// -1 means the request named no track.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// Loading is deferred only when both an id and a load intent are given and the id differs
		// from the held playlist's. Otherwise the held playlist is used.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// When the load intent is cancelled, the pending request is dropped, so a later
				// load report for that playlist will not start playback.
				pendingPlaylistId = null;
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// A valid index becomes current. An invalid one keeps the current index, or selects the
		// first track when none was chosen yet. E.g. TRACK_INDEX -1 on a fresh playlist plays item
		// 0.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(0);
		}
		// For the same track while not stopped, a paused track resumes and a playing or preparing
		// one is left alone, so repeated PLAY requests do not restart it.
		if (state != PlaybackState.Stopped && AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
			if (state == PlaybackState.Paused) {
				resume();
			}
		} else {
			playCurrent();
		}
	}

	/**
	 * An asset comes from the playlist's folder, a cached file from the shared cache, anything
	 * else streams from its URI.
	 */
	private void playCurrent () {
		// The previous player is released before anything else, so only one player exists at a
		// time.
		releasePlayer();
		currentItem = playlist != null ? playlist.getCurrentItem() : null;
		if (currentItem == null) {
			stop();
			return;
		}
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		// Listeners learn of the new track before the data source is set up; if that setup fails,
		// an ERROR broadcast follows.
		broadcast("TRACK_CHANGED", null, null);
		broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
		try {
			// Only the cache registered under audio_cache.dat is consulted. When none is
			// registered, every item that is not an asset streams.
			AudioCacheMap cache = AudioCacheService.findCachedMap("audio_cache.dat");
			if (currentItem.isAsset()) {
				// Assets are opened relative to the playlist's folder, e.g. folder pl1 and uri
				// a.mp3 open pl1/a.mp3. The descriptor is closed right after setDataSource.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (cache != null && cache.isCached(currentItem.uri)) {
				player.setDataSource(cache.getPath(currentItem.uri));
			} else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
			// Preparation is asynchronous, and onPrepared or onError continues from here.
			player.prepareAsync();
		} catch (Exception e) {
			// Any exception while opening or setting the source, such as a missing asset, ends in
			// fail.
			fail();
		}
	}

	private void resume () {
		// Focus is requested on every resume, whether after preparation or after a pause.
		getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause () {
		// Only a playing track pauses; a request during Preparing is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop () {
		releasePlayer();
		getAudioManager().abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");
		// stopSelf ends the service unless a client is still bound to it.
		stopSelf();
	}

	/**
	 * The screen shows the error text in place of the title.
	 */
	private void fail () {
		// The title is read before the state becomes Stopped, because getNowPlayingText returns ""
		// once stopped.
		String title = getNowPlayingText();
		releasePlayer();
		// Unlike stop, fail does not call stopSelf or abandon audio focus.
		setState(PlaybackState.Stopped);
		broadcast("ERROR", "ERROR_MESSAGE", "Unable to play " + title);
	}

	private void releasePlayer () {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is cleared even when there was no player, so position and duration report -1
		// after any release.
		prepared = false;
	}

	private void setState (PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// The held playlist's playerState is kept in step with every state change made here.
			playlist.playerState = state;
		}
		broadcast("STATE_CHANGED", "STATE", state.name());
	}

	private void broadcast (String name, String extra, String value) {
		// E.g. the name STATE_CHANGED gives the action com.dalmerix.songs.broadcast.STATE_CHANGED,
		// with its extra under com.dalmerix.songs.extra.STATE.
		Intent intent = new Intent("com.dalmerix.songs.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extra != null) {
			intent.putExtra(EXTRA + extra, value);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private AudioManager getAudioManager () {
		return (AudioManager)getSystemService(AUDIO_SERVICE);
	}

	@Override
	public void onPrepared (MediaPlayer mp) {
		prepared = true;
		// A position stored by seekTo before preparation is applied once and then cleared, so the
		// following track starts at 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		resume();
	}

	/**
	 * The playlist picks the next track by its repeat and shuffle modes. With none left, playback
	 * stops.
	 */
	@Override
	public void onCompletion (MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError (MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * A passing loss pauses and resumes on regain while autoResume holds; a lasting loss pauses.
	 */
	@Override
	public void onAudioFocusChange (int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlaybackState.Paused) {
				resume();
			}
			// autoResume is cleared on every gain, so a later pause made by the user is not undone
			// by the next gain.
			autoResume = false;
		} else if (state == PlaybackState.Playing) {
			pause();
			// Any loss code other than AUDIOFOCUS_LOSS, such as AUDIOFOCUS_LOSS_TRANSIENT or
			// AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, counts as passing.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	PlaybackState getState () {
		return state;
	}

	Playlist getPlaylist () {
		return playlist;
	}

	void setPlaylist (Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoResume (boolean autoResume) {
		this.autoResume = autoResume;
	}

	String getPlayAction () {
		return ACTION + "PLAY";
	}

	String getPauseAction () {
		return ACTION + "PAUSE";
	}

	String getStopAction () {
		return ACTION + "STOP";
	}

	String getPreviousAction () {
		return ACTION + "PREVIOUS";
	}

	String getNextAction () {
		return ACTION + "NEXT";
	}

	/**
	 * -1 when nothing is prepared.
	 */
	int getCurrentPosition () {
		// prepared guards the player, which is otherwise null or not ready.
		return prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration () {
		return prepared ? player.getDuration() : -1;
	}

	boolean isPlaying () {
		return state == PlaybackState.Playing;
	}

	boolean isPrepared () {
		return prepared;
	}

	boolean isStopped () {
		return state == PlaybackState.Stopped;
	}

	boolean isPaused () {
		return state == PlaybackState.Paused;
	}

	/**
	 * True when the current item plays from the network rather than from the assets or the cache.
	 */
	boolean isStreaming () {
		return streaming;
	}

	/**
	 * Before preparation the position is kept for when the track is ready.
	 */
	void seekTo (int position) {
		if (!prepared) {
			startPosition = position;
			return;
		}
		// The broadcast carries the requested position, not the position the player ends up at.
		player.seekTo(position);
		Intent intent = new Intent("com.dalmerix.songs.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current track's title, its URI when it has none, and "" while stopped.
	 */
	String getNowPlayingText () {
		if (currentItem == null || state == PlaybackState.Stopped) {
			return "";
		}
		// A null or empty title falls back to the URI.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	AudioItem getCurrentItem () {
		return currentItem;
	}

	ShuffleMode getShuffleMode () {
		// With no playlist, the defaults SEQUENTIAL and OFF are reported.
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	RepeatMode getRepeatMode () {
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	void setRepeatMode (RepeatMode mode) {
		// Without a playlist, the requested mode is dropped.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Called by the playlist manager on its worker thread. A PLAY waiting for this playlist plays
	 * its track on the main thread.
	 */
	static void onPlaylistLoaded (final Playlist loaded) {
		// The instance is read once into a local, so it cannot change between the null check and
		// the post.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run () {
					// A playlist nobody asked for is ignored, and so is a repeated report after
					// the pending request was served, because pendingPlaylistId is cleared on the
					// first match.
					if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.playlist = loaded;
						loaded.setCurrentIndex(service.pendingIndex);
						service.playCurrent();
					}
				}
			});
		}
	}

	/**
	 * Called by the playlist manager on its worker thread. The held playlist takes the expanded
	 * items, keeping its current index on the item being played.
	 */
	static void onPlaylistExpanded (final Playlist expanded) {
		final AudioService service = instance;
		if (service != null && expanded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run () {
					Playlist playlist = service.playlist;
					// Only a different object that describes the same playlist, by
					// Playlist.isSame, is merged. The held object itself is kept, so its fields
					// other than items are unchanged.
					if (playlist != null && playlist != expanded && playlist.isSame(expanded)) {
						playlist.items = expanded.items;
						// The current index is found by URI match with the playing item; when
						// nothing matches, the current index stays as it was.
						for (int i = 0; i < playlist.size(); i++) {
							if (AudioItem.isSame(playlist.getItem(i), service.currentItem)) {
								playlist.setCurrentIndex(i);
								break;
							}
						}
					}
				}
			});
		}
	}
}
