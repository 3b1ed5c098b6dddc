package com.dalmerix.songs;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmerix.songs.AudioService.PlaybackState;
import com.dalmerix.songs.Playlist.AdvanceReason;
import com.dalmerix.songs.Playlist.PlaylistSource;
import com.dalmerix.songs.Playlist.RepeatMode;
import com.dalmerix.songs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio294168
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * Dialog ids for showDialog and onCreateDialog. DIALOG_GETTING_TRACK_INFO is the progress
	 * dialog whose onPrepareDialog starts the metadata fetch; DIALOG_TRACK_INFO then shows the
	 * result once showTrackInfo has filled the trackInfo fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Name of the saved playlist file given to the playlist manager for load, save and expand, and
	 * name of this screen's own cache file, which cacheConnection merges into the shared cache
	 * file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio294168_playlist.json";
	private static final String CACHE_FILENAME = "Audio294168_cache.dat";

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back, so a recreated activity
	 * keeps its status line and refresh flags and can reopen the track-info dialog or restart a
	 * pending fetch.
	 */
	private static final String STATE_TEXT_EXTRA = "StatusText";
	private static final String PROGRESS_STARTED_EXTRA = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED_EXTRA = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_EXTRA = "ShowingTrackInfo";
	private static final String TRACK_PENDING_EXTRA = "GettingTrackInfo";
	private static final String TRACK_TITLE_EXTRA = "TrackInfoTitle";
	private static final String TRACK_ALBUM_EXTRA = "TrackInfoAlbum";
	private static final String TRACK_ARTIST_EXTRA = "TrackInfoArtist";
	private static final String TRACK_YEAR_EXTRA = "TrackInfoYear";
	private static final String TRACK_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
	private static final String TRACK_DESCRIPTION_EXTRA = "TrackInfoDescription";
	private static final String TRACK_SCROLL_Y_EXTRA = "TrackInfoScrollY";
	private static final String LAST_BAD_URL_EXTRA = "LastBad7Html";

	/**
	 * Extras telling the playlist manager which string-array resources hold the track files,
	 * titles, descriptions and types; expandPlaylist sends all four together.
	 */
	private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.dalmerix.songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.dalmerix.songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.dalmerix.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TYPES_RES_ID_EXTRA = "com.dalmerix.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Request codes for the storage permission, one per sound type.
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request with the stored code and position.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Maximum playlist age passed to loadPlaylist on a normal start and from onRestart; onCreate
	 * passes 0 instead when the track-info dialog has to be rebuilt.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

	private static final int DEFAULT_ITEM_COLOR = -536870913;

	/**
	 * Context-menu group ids. onPlaylistContextMenu adds every entry with one of these as its
	 * group and the playlist position as its item id, and onContextItemSelected switches on the
	 * group and reads the position back from the item id.
	 */
	private static final int ACTION_INFO = 6;
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION_SOUND = 2;
	private static final int ACTION_ALARM_SOUND = 3;
	private static final int ACTION_SHARE = 4;
	private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_DOWNLOAD_FILE = 12;
	private static final int ACTION_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_PLAY = 14;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_RESTART = 18;
	private static final int ACTION_REMOVE_FROM_CACHE = 19;

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate by comparing
	 * package-qualified names, and used for the fallback share text. It stays -1 when no entry
	 * matches.
	 */
	int activityIndex = -1;
	/**
	 * Sound-type request code carried across the asynchronous permission dialogs together with
	 * permissionRequestPosition. Both return to -1 once the request completes, is refused or is
	 * cancelled, and onActivityResult only resumes when neither is -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The playlist position the sound should come from.
	 */
	private int permissionRequestPosition = -1;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Tint for controls that are on. applyColorTheme sets it from the toolbar swatch or the
	 * toolbar theme and derives inactiveColor from it, which the shuffle and repeat indicators use
	 * while their mode is off.
	 */
	private int activeColor = DEFAULT_ITEM_COLOR;
	private int toolbarColor;
	private int inactiveColor = DEFAULT_ITEM_COLOR;
	private AudioService audioService;
	/**
	 * serviceStarting marks a bind request that has been made; onStart binds only while both flags
	 * are false, and only onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set by cacheConnection and null until it connects; while null, the cache actions fall back
	 * to sending intents to AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheOperations pendingController;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept here; startCacheSync and onStop cancel the previous one before
	 * replacing or dropping it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The four Enabled flags gate context-menu entries both when onPlaylistContextMenu builds the
	 * menu and when onContextItemSelected handles a choice; shareMenuVisible decides whether the
	 * options menu keeps its share item.
	 */
	private boolean ringtoneEnabled	= true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Content view of the track-info dialog, kept so onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Visibility that blinkRunner gives the current-time text on its next run; it flips on each
	 * run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Text for the track-info dialog, filled by showTrackInfo and restored from saved state; an
	 * empty or null field hides that field's heading, line and text in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched while the progress dialog shows. It is saved with
	 * the instance state so a recreated activity restarts the fetch, and cleared when the result
	 * arrives or the dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background fetch started by onPrepareDialog; the progress dialog's cancel listener and
	 * onDestroy cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared by isNewUrl: a stream whose uri equals this value skips the network fetch and shows
	 * the dialog with empty results. It is saved and restored across recreation.
	 */
	volatile String lastBadUrl;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * True when the playlist comes through the playlist manager rather than only from resources;
	 * then onCreate loads it, onRestart reloads or re-expands it and onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, played once the service
	 * connects or the list refreshes and then reset to -1. playFirstPending asks for track 0
	 * instead; onCreate clears it.
	 */
	int autoPlayTrack = -1;
	boolean playFirstPending;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Options-menu refresh item, or null when the menu has no refresh entry or is not built yet;
	 * progressPending remembers a spinner requested before the item existed so onCreateOptionsMenu
	 * can attach it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh entry; onCreate sets it for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog should be visible; its OK button and cancel clear it, and
	 * onSaveInstanceState saves it so onCreate can force a fresh load.
	 */
	boolean trackInfoShowing;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text put on the title line, saved across recreation; compared with the no_track string
	 * to tell whether a real title is showing.
	 */
	private String statusText;

	/**
	 * Playlist shown in the list. onServiceConnected adopts the service's own object when isSame
	 * matches, so after that the current index and modes changed here are the ones the service
	 * plays.
	 */
	private Playlist playlist;

	/**
	 * View references looked up lazily by the setters; onStop and playTrack clear seekBar or
	 * titleView so they are found again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * On connect it refreshes the controls, adopts the service's playlist when it is the same one
	 * or hands this playlist over when the service has none, and then runs any pending auto-play
	 * request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName compName, IBinder binder) {
			// The binder carries the service instance in serviceReference; later steps still check
			// audioService for null before using it.
			audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist exchange below, so the controls first reflect the playlist
			// this activity held when the connection arrived.
			updatePlayerControls();

			// A paused service holding this playlist makes the current time blink, just as a
			// Paused broadcast would.
			if (audioService != null && serviceHoldsThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Sharing the service's object means position changes made by playback show in
					// this list without copying; the adapter is pointed at the same object.
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						// Start at position 0 with auto-resume off whenever a playlist is adopted
						// or handed over here; context-menu actions set the same pair before their
						// requests.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A missing or empty service playlist is replaced by this one so the transport
					// buttons act on it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launching intent wins over playFirstPending; both are
				// consumed so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// The indicators reflect the stored preferences, not the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected (ComponentName compName) {
			// serviceStarting is not cleared here or on connect; only onStop resets both flags, so
			// onStart does not bind again until then.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName compName, IBinder binder) {
			audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
			cacheBound = true;

			// Switch the service over to the shared cache file.
			AudioCacheService cacheService = audioCacheService;
			String globalCacheFileName = "audio_cache.dat";
			if (globalCacheFileName.length() > 0) {
				// Three cases: a map with no file name is moved to the shared name with the second
				// argument true; a map under another name is saved, unregistered and then switched
				// with false; no map at all switches with false. A service already on the shared
				// file is left as it is.
				if (cacheService.currentMap != null) {
					if (!globalCacheFileName.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.setCurrentFile(globalCacheFileName, true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							AudioCacheService.registerMap(cacheService.currentFileName, null);
							cacheService.setCurrentFile(globalCacheFileName, false);
						}
					}
				} else {
					cacheService.setCurrentFile(globalCacheFileName, false);
				}
			}

			// Merge this activity's own cache file into the shared one.
			// This activity's own cache file is merged into the shared one, then deleted, by
			// AudioCacheLoader. It runs only once, guarded by isNotFound, and not when the service
			// is using this file directly.
			if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, CACHE_FILENAME)
					&& !CACHE_FILENAME.equals(cacheService.currentFileName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.dalmerix.songs.extra.FILENAME", CACHE_FILENAME);
				intent.putExtra("com.dalmerix.songs.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Cache sync starts once the cache service is bound, since CacheSyncTask does nothing
			// while audioCacheService is null; refreshPlaylistView also starts it, but only when
			// cacheBound is set.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected (ComponentName compName) {
			cacheBound = false;
			pendingController = null;
		}
	};

	/**
	 * Each run flips the current-time text between visible and invisible; startBlinking posts it
	 * through the runner's handler after its delay, and stopBlinking removes it and makes the text
	 * visible again.
	 */
	private DelayedRunnable blinkRunner = new DelayedRunnable(
		new Runnable() {
			@Override
			public void run () {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Copies the service's position into the seek bar and current-time text, reposting itself
	 * after 1000 ms only while the service reports playing; once playback stops it is not reposted
	 * until updatePlayerControls posts it again. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run () {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1 ) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	public Audio294168 () {
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Audio294168_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected boolean isParentReachable () {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its label for toast text; any other type throws
	 * IllegalArgumentException, so only the three types that startSetRingtone receives may be
	 * passed.
	 */
	private String getSoundTypeLabel (int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	/**
	 * Called as the metadata tasks' listener and directly for known or unreadable tracks. It
	 * clears the task fields at once, then posts the dialog work to mainHandler so it runs on the
	 * main thread. A null or empty result shows only the item title; otherwise the stream title
	 * follows after a blank line and the shoutcast text lists online status, listeners, peak,
	 * maximum and bitrate, one per line.
	 */
	void showTrackInfo (final AudioItem item, final DownloadResult result) {
		metadataTask = null;
		pendingTrackItem = null;
		final Handler handler = mainHandler;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run () {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						String shoutCast;
						// Reference comparison: a result counts as empty when it is the object
						// DownloadResult.empty() returns.
						if (result == null
							|| result == DownloadResult.empty()) {
							trackInfoTitle = item.title;
							shoutCast = "";
						} else {
							String newline = System.getProperty("line.separator");
							if (result.getStreamTitle().length() > 0) {
								trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// A status of 0 selects the offline label and any other value the
							// online label.
							shoutCast =
								getString(
									((result.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online))
										+ newline

										+ getString(R.string.metadata_current_listeners,
													result.currentListeners,
													result.uniqueListeners)
										+ newline

										+ getString(R.string.metadata_peak_listeners, result.peakListeners)
										+ newline

										+ getString(R.string.metadata_max_listeners, result.maxListeners)
										+ newline

										+ getString(R.string.metadata_bitrate, result.bitrate);
						}

						trackInfoShoutcast = shoutCast;
						// This path carries no tags, so artist, album and year are cleared and
						// onPrepareDialog hides their rows.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						// A new dialog opens at the top; a non-zero offset only comes from saved
						// state after recreation.
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(DIALOG_TRACK_INFO);

						isNewUrl(item.uri);
					}
				}
			);
		}
	}

	/**
	 * False for a null uri or one equal to lastBadUrl; while lastBadUrl is null every non-null uri
	 * counts as new.
	 */
	private boolean isNewUrl (String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Builds share text: the title, then the non-empty album, artist and shoutcast values joined
	 * by commas in parentheses, then the uri when it is a web address. For example title T with
	 * album A and nothing else gives T (A). Without a title the uri alone is used, and with
	 * neither an empty string is formatted into listening_to.
	 */
	private String describeTrack (AudioItem item) {
		String result = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			result = item.title;
			String album = item.album;
			String artist = item.artist;
			String shoutcast = item.shoutcast;

			if ((album != null && album.length() > 0)
				|| (artist != null && artist.length() > 0)
				|| (shoutcast != null && shoutcast.length() > 0)) {

				// Only reached when at least one of the three parts is non-empty, so the
				// parentheses are never empty.
				result += " (";
				if (album != null && album.length() > 0) {
					result += album;
					if (artist != null && artist.length() > 0) {
						result += ", ";
						result += artist;
					}
					if (shoutcast != null && shoutcast.length() > 0) {
						result += ", ";
						result += shoutcast;
					}
				} else {
					if (artist != null && artist.length() > 0) {
						result += artist;
						if (shoutcast != null && shoutcast.length() > 0) {
							result += ", ";
							result += shoutcast;
						}
					} else {
						if (shoutcast != null && shoutcast.length() > 0) {
							result += shoutcast;
						}
					}
				}
				result += ")";
			}

			// A web uri is appended after a space, giving for example the title, the parenthesised
			// details and then the address.
			if (item.hasWebUri()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			result = item.uri;
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * The request code and playlist position are stored first because the rationale dialog and the
	 * system permission prompt both finish asynchronously. onRequestPermissionsResult reads the
	 * position back from permissionRequestPosition.
	 */
	private void handleStoragePermission (int requestCode, int position) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestPosition = position;

		// Without the storage permission, either the rationale dialog is shown, whose OK button
		// requests it with the stored code, or the request goes straight to the system. Both end
		// in onRequestPermissionsResult, so the pending fields stay set here.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									permissionRequestCode = -1;
									permissionRequestPosition = -1;
									break;
								}

								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio294168.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
									break;
								}

								default: {
									permissionRequestCode = -1;
									permissionRequestPosition = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionRequestPosition = -1;
						}
					});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// The permission is already held, so the matching ringtone job starts now and the pending
		// fields are cleared, since no callback will follow.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE: {
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case PERMISSION_REQUEST_CODE_NOTIFICATION: {
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case PERMISSION_REQUEST_CODE_ALARM: {
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		this.permissionRequestCode = -1;
		this.permissionRequestPosition = -1;
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	/**
	 * Routes the player-bar buttons. Play, pause and stop go to the service as action intents;
	 * previous and next do so only when the service holds this playlist and otherwise just move
	 * this playlist's current index and redraw the list. Shuffle and repeat switch their modes and
	 * show a toast.
	 */
	@Override
	public void onClick (View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts from its current index,
					// or from 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.dalmerix.songs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra("com.dalmerix.songs.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (serviceHoldsThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast
						.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (serviceHoldsThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast
						.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each press.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id carries the playlist position and the group id the action; an id of -1 or an
	 * unknown group goes to the superclass. Every handled group returns true, even when its action
	 * was skipped because a feature is off or the playlist is missing.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean result = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case ACTION_RINGTONE: {
					if (ringtoneEnabled) {
						// On API 23 and later the app must be allowed to write system settings
						// before a sound can be set; without that, the settings screen is opened
						// and onActivityResult resumes with the stored code and position.
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
						}
					}
					break;
				}

				case ACTION_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
						}
					}
					break;
				}

				case ACTION_ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_CODE_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, position);
						}
					}
					break;
				}

				// Shares plain text describing the chosen track; missing playlists and items
				// become toasts instead.
				case ACTION_SHARE: {
					Intent intent = null;
					if (shareEnabled) {
						Playlist playlist = this.playlist;
						String text = "";
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								text = describeTrack(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Only records the track and opens the progress dialog; onPrepareDialog then
				// starts the actual fetch.
				case ACTION_INFO: {
					if (playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							pendingTrackItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case ACTION_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Download actions apply only to cacheable, non-stream tracks, the
							// same test onPlaylistContextMenu uses before offering them.
							if (selectedItem.isCacheable() && !selectedItem.type.isStream()) {
								// A fresh request code from IdGenerator keeps this PendingIntent
								// from matching an earlier one for an equal play intent, so its
								// extras are not shared with an older request.
								int requestCode = IdGenerator.next();

								Playlist playlist = this.playlist;
								String title = selectedItem.title;

								Intent intent = new Intent("com.dalmerix.songs.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.dalmerix.songs.extra.TRACK_INDEX", position);
								intent.putExtra("com.dalmerix.songs.extra.PLAYER_TYPE", 0);

								if (playlist != null) {
									intent.putExtra("com.dalmerix.songs.extra.PLAYLIST_ID", playlist.playlistId);
								}

								String prefix = Audio294168_PlaylistManager.getActionPrefix();
								intent.putExtra("com.dalmerix.songs.extra.PLAYLIST_MANAGER_PREFIX", prefix);

								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.dalmerix.songs.extra.TITLE", title);
								}

								// The play intent also carries a PendingIntent that asks the
								// playlist manager to load this screen's saved playlist file,
								// alongside the playlist id, manager prefix and title.
								Intent loadIntent = Audio294168_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								intent.putExtra("com.dalmerix.songs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingIntent != null) {
									// With the cache service bound it is called directly;
									// otherwise it is started with a DOWNLOAD intent carrying the
									// uri, the autoplay flag and the play PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
									} else {
										Intent serviceIntent = new Intent("com.dalmerix.songs.AudioCache.action.DOWNLOAD",
																		null,
																		getApplicationContext(),
																		AudioCacheService.class);
										serviceIntent.putExtra("com.dalmerix.songs.extra.FROM_URI", selectedItem.uri);
										serviceIntent.putExtra("com.dalmerix.songs.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.dalmerix.songs.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(serviceIntent);
									}
								} else {
									Toast
										.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					}
					break;
				}

				case ACTION_DOWNLOAD_FILE: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (selectedItem.isCacheable() && !selectedItem.type.isStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(selectedItem.uri);
								} else {
									Intent serviceIntent = new Intent("com.dalmerix.songs.AudioCache.action.DOWNLOAD",
																	null,
																	getApplicationContext(),
																	AudioCacheService.class);
									serviceIntent.putExtra("com.dalmerix.songs.extra.FROM_URI", selectedItem.uri);
									serviceIntent.putExtra("com.dalmerix.songs.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					break;
				}

				// Cancel needs the bound cache service to read the state; only a queued or
				// downloading track gets a cancel intent, sent to FileDownloader with its uri, the
				// current time and the cache file name.
				case ACTION_CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							AudioCacheService cacheService = audioCacheService;
							String fromUri = selectedItem.uri;
							if (cacheService.currentMap != null && fromUri != null && fromUri.length() > 0) {
								CacheItem.CacheState state = cacheService.currentMap.getItem(fromUri).state;
								if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.dalmerix.songs.FileDownloader.action.CANCEL",
																	null,
																	cacheService.getApplicationContext(),
																	FileDownloader.class);
									cancelIntent.putExtra("com.dalmerix.songs.extra.FROM_URI", fromUri);
									cancelIntent.putExtra("com.dalmerix.songs.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.dalmerix.songs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				}

				// Removal uses the bound service when present and a DELETE intent to
				// AudioCacheService otherwise.
				case ACTION_REMOVE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.removeCached(selectedItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.dalmerix.songs.AudioCache.action.DELETE",
																null,
																getApplicationContext(),
																AudioCacheService.class);

								serviceIntent.putExtra("com.dalmerix.songs.extra.FROM_URI", selectedItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				}

				// Group 15 is handled the same way as ACTION_PLAY.
				case ACTION_PLAY:
				case 15: {
					playTrack(position);
					break;
				}

				// Pause and stop act only when the chosen row is the current track of the
				// service's playlist; for any other row nothing is sent.
				case ACTION_PAUSE: {
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case ACTION_STOP: {
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				// For the current track it seeks to 0 and clears the stored progress; for another
				// track it only clears the stored progress, which needs the cache service. The
				// list redraws when either happened.
				case ACTION_RESTART: {
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean refresh = false;
						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets up the controls and the playlist: the player bar is inflated from a ViewStub, button
	 * listeners are attached, saved dialog and refresh state is read back, and the playlist is
	 * requested from the playlist manager or built from the resource arrays.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio294168_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id from its own layout rather than taking one from the
			// stub.
			stub.setInflatedId(View.NO_ID);

			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistView = findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Finds this class's index by comparing package-qualified names; for example with entries
		// A and Audio294168 the index becomes 1.
		if (activityIndex == -1) {
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String currentClassName = getClass().getName();
			String prefix = getPackageName() + ".";

			for (int i = 0, count = activityClassNames.length; i < count; i++) {
				String name = prefix + activityClassNames[i];
				if (currentClassName.equals(name)) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean forceReload;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACK_EXTRA);
			// An open info dialog or an unfinished fetch forces a fresh load with age 0, so the
			// playlist is current when the dialog is rebuilt.
			forceReload = trackInfoShowing;
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_EXTRA);
			pendingTrackItem = savedInstanceState.getParcelable(TRACK_PENDING_EXTRA);

			if (pendingTrackItem != null) {
				forceReload = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_TITLE_EXTRA);
			trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM_EXTRA);
			trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST_EXTRA);
			trackInfoYear = savedInstanceState.getString(TRACK_YEAR_EXTRA);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_EXTRA);
			trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_EXTRA);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_Y_EXTRA, 0);

			statusText = savedInstanceState.getString(STATE_TEXT_EXTRA);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_STARTED_EXTRA);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_EXTRA);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_EXTRA);
		} else {
			forceReload = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves autoPlayTrack at -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstPending = false;
		// While the playlist manager is idle, an expandable playlist is loaded from its file with
		// a one-day limit, or fresh on a forced reload, and a fixed playlist is built here from
		// the four resource arrays and the stored modes. While the manager is busy its broadcast
		// will deliver the playlist, so only the refresh flags and spinner are set.
		if (!Audio294168_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				long age = ONE_DAY_IN_MILLISECONDS;
				if (trackInfoShowing || forceReload) {
					age = 0;
				}
				loadPlaylist(age);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Audio294168/playlist_776024_591227_294168";
				builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio294168_track_files),
						resources.getStringArray(R.array.Audio294168_track_titles),
						resources.getStringArray(R.array.Audio294168_track_descriptions),
						resources.getStringArray(R.array.Audio294168_track_types));
				builder.source = PlaylistSource.AUTOMATIC;

				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				this.playlist = builder.build();
				refreshPlaylistView();
			}

		} else {
			// After recreation these flags come from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			if (Audio294168_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

		// -1 applies the toolbar theme's item color until onToolbarSwatchReady supplies a swatch
		// color.
		applyColorTheme(-1);
	}

	/**
	 * A primary color of -1 leaves the player bar's background unchanged, but the item color is
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady (int primaryColor, int itemColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(itemColor);
	}

	/**
	 * A color of -1 asks for the toolbar theme's item color; if that theme attribute is missing,
	 * activeColor keeps its earlier value. inactiveColor becomes a dimmed activeColor under the
	 * same theme, or equals activeColor. Buttons and texts take activeColor, and shuffle and
	 * repeat start dimmed until their update methods recolor them.
	 */
	private void applyColorTheme (int color) {
		if (color == -1) {
			// Fall back to the toolbar theme's item color.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getItemColor(ThemeUtils.getThemeContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// Falls back to activeColor when the toolbar theme cannot be resolved.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView nextView = findViewById(R.id.prev);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Builds each managed dialog once; later showDialog calls reuse it and onPrepareDialog fills
	 * it. removeDialog discards the progress dialog, so the next request builds and prepares a new
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog (int dialogId) {
		Dialog result;

		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.audio_track_info, null);

				// Kept so onPrepareDialog fills this same view each time the dialog is shown.
				trackInfoView = view;

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(view);
				builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int buttonId) {
							trackInfoShowing = false;
						}
					});

				builder.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							trackInfoShowing = false;
						}
					});

				result = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// A running fetch is cancelled and the dialog discarded; with no task running the
				// cancel changes nothing.
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

				result = dialog;
				break;
			}

			default: {
				result = super.onCreateDialog(dialogId);
				break;
			}
		}

		return result;
	}

	/**
	 * Share is kept in the action bar with its icon, or removed; the refresh item is kept only
	 * when refreshNeeded, and a spinner requested earlier through progressPending is attached now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy () {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// This screen only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;

				break;
			}

			case R.id.refresh: {
				// Saves the scroll position first so refreshPlaylistView can restore it when the
				// expanded playlist arrives.
				savePlaylistPosition();

				expandPlaylist();

				result = true;
				break;
			}

			case R.id.share: {
				String detail = "";
				String prefix = "";
				AudioService audioService = this.audioService;
				// Prefers what the service is playing: its now-playing text unless it is the
				// no_track string, plus the current item's web uri. Otherwise it describes this
				// playlist's current item, and if still empty it uses the screen title.
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						detail = getString(R.string.listening_to, trackName);
						prefix = " ";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasWebUri()) {
							detail += prefix;
							detail += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						detail = describeTrack(playlist.getCurrentItem());
					}
				}
				if (detail.length() == 0) {
					detail = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, detail);
				startActivity(intent);

				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				result = true;
				break;
			}

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				// The off item selects SEQUENTIAL and the on item SHUFFLE, with no toast; result
				// stays false here, so the item is also passed to the superclass.
				boolean on = item.getItemId() == R.id.shuffle_mode_off;
				ShuffleMode newMode = on ? ShuffleMode.SEQUENTIAL : ShuffleMode.SHUFFLE;

				setShuffleMode(newMode, null);
				break;
			}

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				RepeatMode newMode;
				switch (item.getItemId()) {
					case R.id.repeat_mode_off: {
						newMode = RepeatMode.OFF;
						break;
					}

					case R.id.repeat_mode_single: {
						newMode = RepeatMode.ONE_TRACK;
						break;
					}

					case R.id.repeat_mode_all: {
						newMode = RepeatMode.ALL_TRACKS;
						break;
					}

					default: {
						newMode = getRepeatMode();
					}
				}

				if (playlist != null) {
					setRepeatMode(newMode, null);
					result = true;
				}
				break;
			}

			default: {
				break;
			}
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPause () {
		super.onPause();

		// Saves the list position and player state on every pause so a new instance can restore
		// them.
		savePlaylistPosition();

		retainingConfig = false;
	}

	/**
	 * For the info dialog it fills each row from the trackInfo fields and hides the heading, line
	 * and text of every empty field. For the progress dialog it starts the fetch: a stream with a
	 * new URL gets a ShoutcastFetchTask, a known URL shows empty results at once, an asset is read
	 * through its file descriptor and any other uri through StreamMetadataTask.
	 */
	@Override
	protected void onPrepareDialog (int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				if (trackInfoShowing && trackInfoView != null) {
					int visibility;
					// An empty title shows the track_has_no_title text rather than a blank line.
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView thisTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setText(trackInfoArtist);
							thisTextView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					thisTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setText(trackInfoAlbum);
							thisTextView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					thisTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setText(trackInfoYear);
							thisTextView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					thisTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setText(trackInfoShoutcast);
							thisTextView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					thisTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setText(trackInfoDescription);
							thisTextView.setVisibility(visibility);

							// Posted rather than called directly so the new text can be laid out
							// before the saved offset is applied.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run () {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(visibility);
						}

						if (thisTextView != null) {
							thisTextView.setVisibility(visibility);
						}
					}
				}

				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem curItem = pendingTrackItem;
				if (curItem != null) {
					boolean isStream = curItem.type.isStream();
					if (isStream) {
						if (isNewUrl(curItem.uri)) {
							pendingTrackItem = curItem;

							final MetadataTask.MetadataTaskListener listener = new MetadataTask.MetadataTaskListener() {
								public void onPostExecute (AudioItem item, DownloadResult result) {
									showTrackInfo(item, result);
								}
							};
							ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(listener);
							fetchTask.item = curItem;
							fetchTask.callback = new ShoutcastStatusCallback(this, curItem);
							metadataTask = fetchTask;
							fetchTask.execute(new String[] { curItem.uri });
						} else {
							// A stream URL equal to lastBadUrl skips the network fetch, and the
							// dialog shows the item's own title and description.
							showTrackInfo(curItem, DownloadResult.empty());
						}
					} else {
						pendingTrackItem = curItem;

						final MetadataTask.MetadataTaskListener listener = new MetadataTask.MetadataTaskListener() {
							public void onPostExecute (AudioItem item, DownloadResult result) {
								showTrackInfo(item, result);
							}
						};
						if (curItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							assetTask.callback = new TrackTagsCallback(this, curItem);
							assetTask.noInfo = new NoTrackTagsRunnable(this, curItem);
							assetTask.error = new TrackInfoErrorRunnable(this);
							metadataTask = assetTask;
							try {
								// Asset paths are relative to the playlist folder when one is set;
								// for example folder music and uri a.mp3 open music/a.mp3.
								String fileName = curItem.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) {
									mainHandler.post(
										new Runnable() {
											@Override
											public void run () {
												showTrackInfo(curItem, null);
											}
										}
									);

								}
							}
						} else {
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							streamTask.callback = new TrackTagsCallback(this, curItem);
							streamTask.noInfo = new NoTrackTagsRunnable(this, curItem);
							streamTask.error = new TrackInfoErrorRunnable(this);
							metadataTask = streamTask;
							streamTask.execute(new String[] { curItem.uri });
						}
					}
				} else {
					// There is nothing to fetch, so the progress dialog is removed from the next
					// message rather than left waiting.
					final Handler handler = mainHandler;
					if (handler != null) {
						handler.post(
							new Runnable() {
								@Override
								public void run () {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						);
					}
				}

				break;
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				ShuffleMode mode = getShuffleMode();
				int id = mode == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;

				MenuItem itemChoice = sub.findItem(id);
				if (itemChoice != null) {
					itemChoice.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem itemChoice = sub.findItem(id);
				if (itemChoice != null) {
					itemChoice.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the long-press menu for a valid row; each entry's group is its action and its item id
	 * the row position, which onContextItemSelected decodes. An invalid position gets no entries.
	 */
	@Override
	public void onPlaylistContextMenu (ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ACTION_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(ACTION_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ACTION_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// The cache and player entries are offered only where onContextItemSelected acts on
			// this track.
			if (item != null) {
				// Download entries need a cacheable, non-stream track that is not cached; cancel
				// needs a queued or downloading state; remove needs a cached copy. Without the
				// cache service a track counts as uncached with no state.
				boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
				CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.uri).state : null;
				if (item.isCacheable() && !item.type.isStream() && !cached) {
					menu.add(ACTION_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(ACTION_DOWNLOAD_FILE, position, 0, R.string.audio_context_menu_download);
				}
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(ACTION_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (cached) {
					menu.add(ACTION_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
				}

				// Play becomes Pause when this row is the service's current track and is playing;
				// Stop and Restart appear only for the current track while playing or paused.
				boolean isCurrent = audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean playing = isCurrent && audioService.isPlaying();
				menu.add(playing ? ACTION_PAUSE : ACTION_PLAY, position, 0, playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
				if (playing || isCurrent && audioService.isPaused()) {
					menu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
					menu.add(ACTION_RESTART, position, 0, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	/**
	 * On return from the background an expandable playlist follows the manager's last status:
	 * EXPANDED starts a new expansion, SAVED reloads the file with the one-day limit, and any
	 * other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistManagerStatus status = Audio294168_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(ONE_DAY_IN_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume () {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that this instance is being kept for a configuration change; onPause clears the
		// mark.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate needs to rebuild the dialogs: a pending fetch item, the open dialog's
	 * scroll offset and all texts, plus the refresh flags and status line.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(TRACK_PENDING_EXTRA, pendingTrackItem);
		}
		outState.putString(LAST_BAD_URL_EXTRA, lastBadUrl);

		outState.putBoolean(SHOWING_TRACK_EXTRA, trackInfoShowing);
		// The scroll offset is read only while the dialog is showing; otherwise the previously
		// saved value is not written.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_SCROLL_Y_EXTRA, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_TITLE_EXTRA, trackInfoTitle);
		outState.putString(TRACK_ALBUM_EXTRA, trackInfoAlbum);
		outState.putString(TRACK_ARTIST_EXTRA, trackInfoArtist);
		outState.putString(TRACK_YEAR_EXTRA, trackInfoYear);
		outState.putString(TRACK_SHOUTCAST_EXTRA, trackInfoShoutcast);
		outState.putString(TRACK_DESCRIPTION_EXTRA, trackInfoDescription);

		outState.putBoolean(PROGRESS_STARTED_EXTRA, progressPending);
		outState.putBoolean(REFRESH_NEEDED_EXTRA, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE_EXTRA, playlistExpandable);
		outState.putString(STATE_TEXT_EXTRA, statusText);
	}

	/**
	 * Binds the audio service once, starts and binds the cache service, and registers three local
	 * receivers; onStop undoes all of this, so it runs again on every return to the foreground.
	 */
	@Override
	protected void onStart () {
		super.onStart();

		// Refreshed on every start so a changed preference is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.dalmerix.songs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalmerix.songs.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; playerConnection
			// completes the setup when it connects.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so that it and its downloads outlive the
		// screen.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dalmerix.songs.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers listen only to local broadcasts, and the null checks keep a repeated
		// onStart from registering a receiver twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalmerix.songs.broadcast.STATE_CHANGED");
			filter.addAction("com.dalmerix.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalmerix.songs.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalmerix.songs.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalmerix.songs.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalmerix.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalmerix.songs.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes from whatever audioService reference is still held; playerConnection refreshes
		// again once the binding connects.
		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds both services and unregisters the receivers; cached views are dropped
	 * and the refresh spinner removed.
	 */
	@Override
	protected void onStop () {
		super.onStop();

		if (playlistExpandable && !Audio294168_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		final CacheSyncTask oldTask = cacheSyncTask;
		if (oldTask != null) {
			oldTask.cancel(true);

			cacheSyncTask = null;
		}

		// Only the binding ends here. audioService keeps its reference until onDestroy.
		// Also a binding that has not connected yet, or has disconnected: onStart always makes
		// both.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// onStop always sets cacheBound to false, so every onStart binds the cache service again
		// and this unbind matches that bind.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forces the next update to look these views up again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	// Asks the user to let the app modify system settings.
	private void requestWriteSettingsPermission (int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionRequestPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							permissionRequestPosition = -1;
							break;
						}

						case DialogInterface.BUTTON_POSITIVE: {
							// OK opens the system screen for this package; the answer comes back
							// to onActivityResult under WRITE_SETTINGS_REQUEST_CODE while the code
							// and position stay stored.
							Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							request.setData(Uri.parse("package:com.dalmerix.songs"));
							startActivityForResult(request, WRITE_SETTINGS_REQUEST_CODE);
							break;
						}

						default: {
							permissionRequestCode = -1;
							permissionRequestPosition = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionRequestPosition = -1;
				}
			});
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed and a request is pending, the
	 * storage check continues with it, otherwise the pending request is dropped. The decision asks
	 * canWriteSettings directly rather than reading resultCode.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
					handleStoragePermission(permissionRequestCode, permissionRequestPosition);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the first grant result is checked, since every request here asks for one permission.
	 * The pending fields are cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_NOTIFICATION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permissionRequestPosition holds the playlist position saved by
					// handleStoragePermission.
					startSetRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case PERMISSION_REQUEST_CODE_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			case PERMISSION_REQUEST_CODE_RINGTONE: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionRequestPosition = -1;
	}

	/**
	 * Before API 23 there is no runtime check to make, so the answer is true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings () {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Assumes a radio when the telephony service is not available; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneRadio () {
		boolean result = true;
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			int type = telManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Checks mounted storage, the playlist, the position and the track type, then hands the item,
	 * its folder and the RingtoneManager type to SetRingtoneService; each failed check becomes a
	 * toast. Live streams cannot be set, and a ringtone also needs a phone radio.
	 */
	private void startSetRingtone (int position, int type) {
		String value = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(value)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
							Toast.LENGTH_LONG)
							.show();
					} else {
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalmerix.songs.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.dalmerix.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalmerix.songs.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
				Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Moves this playlist to the position, takes the item from the adapter's manager and, when
	 * both the item and the service reference exist, sends a play intent with the index. If the
	 * binding has lapsed it binds again with that intent; otherwise the controls are refreshed at
	 * once.
	 */
	private void playTrack (int position) {
		Playlist playlist = this.playlist;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if (adapter != null) {
			PlaylistAdapter.Manager manager = adapter.manager;
			if (manager != null) {
				selectedItem = (AudioItem)manager.getItem(position);
			}
		}
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dalmerix.songs.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				// Forces setTrackTitle to look the view up again.
				titleView = null;
				// playerConnection will refresh the controls once the new binding connects.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	@Override
	public void onPlaylistItemSelected (int position) {
		// Negative positions, such as a row that is no longer in the list, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * expiration is the maximum age in milliseconds handed to the manager; the answer comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist (long expiration) {
		Intent intent = new Intent("com.dalmerix.songs.Audio294168.PlaylistManager.action.LOAD", null, this, Audio294168_PlaylistManager.class);
		intent.putExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalmerix.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);

		startService(intent);
	}

	/**
	 * The playlist object is handed over through the manager's static setter rather than the
	 * intent; the manager then writes it to PLAYLIST_FILENAME.
	 */
	private void savePlaylist () {
		Intent intent = new Intent("com.dalmerix.songs.Audio294168.PlaylistManager.action.SAVE", null, this, Audio294168_PlaylistManager.class);
		intent.putExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio294168_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The stored preference wins, defaulting to SEQUENTIAL when nothing is stored; valueOf throws
	 * IllegalArgumentException for a stored name that is no constant. The playlist and service are
	 * consulted only while mode is still null.
	 */
	private ShuffleMode getShuffleMode () {
		ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(value);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to this playlist, reshuffling it when shuffle is turned on, then to the
	 * service's playlist, updates the indicator, stores the preference and shows the optional
	 * toast.
	 */
	private void setShuffleMode (ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		AudioService audioService = this.audioService;
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				// Reuse this playlist's shuffle order when it fits the service's playlist.
				boolean reusingExistingItems = false;
				Playlist playlist = this.playlist;
				if (playlist != null) {
					if (playlist != null) {
						if (playlist.shuffleOrder != null) {
							// The order is copied when its length equals the service's item count
							// or the service has no items, for example an order of 12 for 12
							// items; any other length makes the service shuffle its own order.
							if (servicePlaylist.items == null
										|| servicePlaylist.items.size() == 0
									|| playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
								servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
								reusingExistingItems = true;
							}
						}
					}
				}
				if (!reusingExistingItems) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon with inactiveColor; SHUFFLE keeps the current icon and
	 * tints it with activeColor.
	 */
	private void updateShuffleIndicator (ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int id;
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					id = R.drawable.ic_shuffle_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(id));

					color = inactiveColor;

					break;
				}

				case SHUFFLE: {
					color = activeColor;

					break;
				}

				default: {
					id = R.drawable.ic_shuffle_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(id));

					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup order as getShuffleMode, defaulting to OFF.
	 */
	private RepeatMode getRepeatMode () {
		RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(value);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Unlike shuffle, the service receives the mode through its own setRepeatMode rather than by
	 * editing its playlist.
	 */
	private void setRepeatMode (RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in activeColor and
	 * ALL_TRACKS the repeat icon in activeColor.
	 */
	private void updateRepeatIndicator (RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int id;
			int color;
			switch (mode) {
				case OFF: {
					id = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(id));

					color = inactiveColor;
					break;
				}

				case ONE_TRACK: {
					id = R.drawable.ic_repeat_one_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(id));

					color = activeColor;
					break;
				}

				case ALL_TRACKS: {
					id = R.drawable.ic_repeat_black_24dp;
					indicator.setImageDrawable(getResources().getDrawable(id));

					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(color);

					color = activeColor;
					break;
				}

				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by its which argument;
	 * cancelListener handles back presses and touches outside.
	 */
	private void showConfirmDialog (String question,
						DialogInterface.OnClickListener clickListener,
						DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);

		builder.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons (boolean isPlaying) {
		// Pause shows only while playing and the service holds this playlist, so playback of
		// another playlist still shows play here.
		boolean isPlayingThisPlaylist = isPlaying && serviceHoldsThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the menu is not built yet, progressPending stays true so onCreateOptionsMenu attaches the
	 * spinner later.
	 */
	private void showRefreshProgress () {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			pending = false;
		}
		progressPending = pending;
	}

	private void hideRefreshProgress () {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index in this activity's private preferences; refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	private void savePlaylistPosition () {
		int position;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					Playlist playlist = this.playlist;
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Fixed-name preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
	 * file used for the list position.
	 */
	private SharedPreferences getPrefs () {
		return getSharedPreferences("com.dalmerix.songs.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * False whenever either the service reference or this playlist is missing; otherwise
	 * Playlist.isSame decides.
	 */
	private boolean serviceHoldsThisPlaylist () {
		boolean result = false;
		AudioService audioService = this.audioService;
		if (audioService != null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				if (playlist.isSame(audioService.getPlaylist())) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * When the service holds this playlist it enables the seek bar, sets its range to the
	 * duration, shows position and total, posts progressRunnable while playing and installs the
	 * seek listener; otherwise it resets to 0:00 and no_track, stops blinking and redraws the
	 * list. Nothing happens when the layout has no seek bar.
	 */
	private void updatePlayerControls () {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			AudioService audioService = this.audioService;
			if (audioService != null && serviceHoldsThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int total;
					String time;

					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no real title is showing, so an error or
					// status text set by a broadcast survives.
					if (titleView == null || statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 shows as 0 and 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					total = audioService.getDuration();
					if (total != -1) {
						time = TimeFormatter.format(total);
					} else {
						time = "0:00";
					}
					setTotalTime(time);

					if (audioService.isPlaying()) {
						// progressRunnable reposts itself only while the service keeps playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek the service, and only for this playlist;
							// setProgress calls from the runnable and broadcasts report fromUser
							// as false.
							if (fromUser && Audio294168.this.audioService != null) {
								if (serviceHoldsThisPlaylist()) {
									Audio294168.this.audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch (SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch (SeekBar seekBar) {
						}
					});
				// Runs after the listener is installed so the buttons match the current playing
				// state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// Rows show per-track player state, so they are redrawn when playback leaves this
				// playlist.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTimeText (String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still holds the
	 * text.
	 */
	private void setTrackTitle (String title) {
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime (String value) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void startBlinking () {
		if (blinkRunner != null) {
			DelayedRunnable runner = blinkRunner;
			// started keeps the runnable from being posted twice; stopBlinking resets it.
			if (!runner.started) {
				runner.handler.postDelayed(runner.runnable, runner.delayMillis);
				runner.started = true;
			}
		}
	}

	private void stopBlinking () {
		if (blinkRunner != null && currentTimeView != null) {
			DelayedRunnable runner = blinkRunner;
			// Needs currentTimeView; before that view has been found the runner is left as it is.
			runner.handler.removeCallbacks(runner.runnable);
			runner.started = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses one Toast so quick mode changes replace its text rather than queueing several toasts.
	 */
	private void showToast (String message) {

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected void onUserLeaveHint () {

	}

	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds a playlist with only path, source, modes and class name set, hands it to the manager
	 * through its static setter, and asks it to expand from the four resource arrays and save the
	 * result to PLAYLIST_FILENAME. The answer arrives as PLAYLIST_EXPANDED or ERROR, which hide
	 * the spinner shown here.
	 */
	private void expandPlaylist () {

		Intent serviceIntent = new Intent("com.dalmerix.songs.Audio294168.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio294168_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Audio294168/playlist_776024_591227_294168";

		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.className = getClass().getName();

		Audio294168_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra(Audio294168.PLAYLIST_FILES_RES_ID_EXTRA, R.array.Audio294168_track_files);
		serviceIntent.putExtra(Audio294168.PLAYLIST_TITLES_RES_ID_EXTRA, R.array.Audio294168_track_titles);
		serviceIntent.putExtra(Audio294168.PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio294168_track_descriptions);
		serviceIntent.putExtra(Audio294168.PLAYLIST_TYPES_RES_ID_EXTRA, R.array.Audio294168_track_types);

		serviceIntent.putExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.dalmerix.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshProgress();
	}

	private void refreshPlaylistView () {
		// The cache entries are checked against the playlist now shown.
		if (cacheBound) {
			startCacheSync();
		}
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				// The adapter is created once; later refreshes only swap its playlist.
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Restores the row saved by savePlaylistPosition, or the top when none was saved.
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
					// Plays only when the service is stopped, or paused on a different playlist;
					// for example a service paused on this same playlist is left paused.
					if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					// With neither request pending it returns early, leaving playFirstPending
					// unchanged.
					if (!playFirstPending) {
						return;
					}
					boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(0);
					}
				}
				playFirstPending = false;
			}
		}
	}

	// Runs CacheSyncTask over the playlist, cancelling one still running, as onStop does.
	private void startCacheSync () {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity's fields through owner from its background thread.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist (Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();

				// matchesUpdatedPlaylist is true when the activity's playlist is the service's own
				// object or equal to it field by field, and then the current index is left alone.
				// Otherwise the service must still hold this playlist by isSame, and its playing
				// item is located in the new list.
				boolean matchesUpdatedPlaylist = true;
				Playlist newPlaylist = this.playlist;
				if (newPlaylist != servicePlaylist) {
					if (newPlaylist != null) {
						matchesUpdatedPlaylist =
							ObjectUtils.equals(servicePlaylist.source, newPlaylist.source)
									&& ObjectUtils.equals(servicePlaylist.playlistId, newPlaylist.playlistId)
									&& ObjectUtils.equals(servicePlaylist.path, newPlaylist.path)
									&& ObjectUtils.equals(servicePlaylist.folder, newPlaylist.folder)
									&& ObjectUtils.equals(servicePlaylist.shuffleMode, newPlaylist.shuffleMode)
									&& ObjectUtils.equals(servicePlaylist.expanderState, newPlaylist.expanderState)
									&& ObjectUtils.equals(servicePlaylist.repeatMode, newPlaylist.repeatMode)
									&& ObjectUtils.equals(servicePlaylist.className, newPlaylist.className)
									&& ObjectUtils.equals(servicePlaylist.items, newPlaylist.items)
									&& ObjectUtils.equals(servicePlaylist.shuffleOrder, newPlaylist.shuffleOrder);
					} else {
						matchesUpdatedPlaylist = false;
					}
				}
				if (!matchesUpdatedPlaylist) {
					if (!servicePlaylist.isSame(playlist)) {
						return;
					}
					// The service's index is kept when it still points at the playing item;
					// otherwise the item is searched for by equals, then by case-insensitive uri.
					// For example if the playing uri is now at index 4 of the new list, index 4
					// becomes current.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(newTrackIndex),
						audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						newTrackIndex = -1;
						if (selectedItem != null) {
							if (playlist.items != null) {
								for (int i = 0, count = playlist.items.size(); i < count; i++) {
									if (selectedItem.equals(playlist.items.get(i))) {
										newTrackIndex = i;
										break;
									}
								}
							}
							if (newTrackIndex == -1) {
								String fromUri = selectedItem.uri;
								if (playlist.items != null && fromUri != null) {
									for (int i = 0, count = playlist.items.size(); i < count; i++) {
										if (fromUri.equalsIgnoreCase(playlist.items.get(i).uri)) {
											newTrackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An item that cannot be found leaves the playlist's current index unchanged.
					if (playlist.isValidIndex(newTrackIndex)) {
						playlist.setCurrentIndex(newTrackIndex);
					}
				}
				// The handed-over playlist records the service's playback state.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Walks the playlist on a background thread and reconciles cache entries with storage and
	 * playback: a downloaded flag is cleared when its file is gone, a DOWNLOADED state becomes the
	 * flag or NONE, queued items are downloaded while connected, and the playing track is marked
	 * PLAYING, STREAMING or PAUSED while stale marks become STOPPED. Without a service only the
	 * file checks run. onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio294168 owner;

		@Override
		protected final void onCancelled () {

		}

		@Override
		protected final Object doInBackground (Object[] args) {
			Playlist playlist = owner.playlist;
			boolean needUpdate = false;
			if (playlist != null && owner.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				boolean isSDReady = false;
				if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
					isSDReady = true;
				}
				// Queued downloads start only while NetworkUtils reports a connection.
				boolean cacheUpdateAllowed = NetworkUtils.isConnected();

				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						// Another playlist is playing, so an empty item is used and no row here
						// counts as current.
						currentItem = AudioItem.empty();
					}

					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean updated = false;
							boolean isCurrentItem = false;
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								// URIs are compared after normalizeUri and without regard to case.
								String itemUri = AudioItem.normalizeUri(item.uri);
								String currentUri = AudioItem.normalizeUri(currentItem.uri);
								if (itemUri.equalsIgnoreCase(currentUri)) {
									isCurrentItem = true;
								}
							}
							if (owner.audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
								if (cacheItem.downloaded) {
									// A file counts as present only with storage mounted,
									// read-only being enough, a non-empty file name and an
									// existing file at the cache path.
									boolean fileAvailable = isSDReady
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getPath(fromUri)).exists();
									if (!fileAvailable) {
										owner.audioCacheService.setFlag(fromUri, false);

										updated = true;
									}
								} else {
									cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileAvailable = isSDReady
											&& owner.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(owner.audioCacheService.getPath(fromUri)).exists();
										if (fileAvailable) {
											owner.audioCacheService.setFlag(fromUri, true);
										} else {
											owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}

										updated = true;
									}
								}
								// The state is read again after the updates above.
								cacheState = cacheItem.state;
								if (cacheUpdateAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isStream()) {
											owner.audioCacheService.downloadFile(item.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the one
									// now playing becomes STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// Marks the playing track from the service's live state, overriding
							// any cache state set above.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioService audioService = owner.audioService;
								if (audioService.isPlaying()) {
									AudioCacheService audioCacheService = owner.audioCacheService;

									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								} else if (audioService.isPaused()) {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

									updated = true;
								}
							}

							needUpdate = updated || needUpdate;
						}
					}
				} else {
					// Same file checks as above, without any playback marks.
					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean updated = false;
							if (owner.audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
								if (cacheItem.downloaded) {
									boolean fileAvailable = isSDReady
														&& owner.audioCacheService != null
														&& cacheItem.fileName != null
														&& cacheItem.fileName.length() > 0
														&& new File(owner.audioCacheService.getPath(fromUri)).exists();
									if (!fileAvailable) {
										owner.audioCacheService.setFlag(fromUri, false);

										updated = true;
									}
								} else {
									cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileAvailable = isSDReady
																	&& owner.audioCacheService != null
																	&& cacheItem.fileName != null
																	&& cacheItem.fileName.length() > 0
																	&& new File(owner.audioCacheService.getPath(fromUri)).exists();
										if (fileAvailable) {
											owner.audioCacheService.setFlag(fromUri, true);
										} else {
											owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}

										updated = true;
									}
								}
							}

							needUpdate = updated || needUpdate;
						}
					}
				}

			}

			return needUpdate;
		}

		@Override
		protected final void onPostExecute (Object result) {
			Boolean needUpdate = (Boolean)result;

			// Runs on the UI thread; the result is the Boolean from doInBackground, and a
			// cancelled task changes nothing.
			if (!isCancelled() && needUpdate) {
				if (owner.playlistView != null) {
					RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED replace this screen's playlist
	 * with the manager's, reapply the stored modes, sync it to the service and redraw; LOADED also
	 * saves it and refreshes the controls. NOT_LOADED falls back to expanding, and an expansion
	 * error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			AudioService audioService;
			boolean serviceUpdate;
			Playlist playlist;
			Playlist servicePlaylist;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;

			String action = intent.getAction();
			if ("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				audioService = Audio294168.this.audioService;
				servicePlaylist = null;
				if (audioService != null) {
					servicePlaylist = audioService.getPlaylist();
				}
				// Decided before the playlist is replaced: the service is updated only when
				// connected and holding no playlist or one that is the same as the old playlist
				// here.
				serviceUpdate = true;
				if (audioService == null || (servicePlaylist != null && !servicePlaylist.isSame(Audio294168.this.playlist))) {
					serviceUpdate = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				playlist = Audio294168_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio294168.this.playlist = playlist;

					Audio294168.this.playlist.repeatMode = repeatMode;
					Audio294168.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio294168.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (serviceUpdate) {
						Audio294168.this.audioService.setPlaylist(Audio294168.this.playlist);
						Audio294168.this.audioService.startPosition = 0;
					}

					updatePlayerControls();

					if (Audio294168.this.audioService != null && serviceHoldsThisPlaylist() && Audio294168.this.audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expansion, which also
				// saves it.
				expandPlaylist();
			} else if ("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				audioService = Audio294168.this.audioService;
				servicePlaylist = null;
				if (audioService != null) {
					servicePlaylist = audioService.getPlaylist();
				}
				serviceUpdate = true;
				if (audioService == null || (servicePlaylist != null && !servicePlaylist.isSame(Audio294168.this.playlist))) {
					serviceUpdate = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				playlist = Audio294168_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio294168.this.playlist = playlist;

					Audio294168.this.playlist.repeatMode = repeatMode;
					Audio294168.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio294168.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceUpdate) {
						Audio294168.this.audioService.setPlaylist(Audio294168.this.playlist);
						Audio294168.this.audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update after a save.
			} else if ("com.dalmerix.songs.Audio294168.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalmerix.songs.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);

					switch (managerStatus) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

						case ERROR_LOADING: {
							break;
						}

						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalmerix.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalmerix.songs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service holds this playlist, so playback
	 * started from another playlist leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver () {

		}

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!serviceHoldsThisPlaylist()) {
				return;
			}
			if ("com.dalmerix.songs.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dalmerix.songs.extra.STATE");

				// The STATE extra must be a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				PlaybackState playbackState = PlaybackState.valueOf(stateText);

				switch (playbackState) {
					// Preparing already shows pause, resets the time and shows the new now-playing
					// text.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					}

					case Playing: {
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// After a stop a real title is blanked, while the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default: {
						break;
					}
				}

				// The list is redrawn after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalmerix.songs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalmerix.songs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalmerix.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalmerix.songs.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// A non-empty text that arrives while stopped is blanked when a real title was
					// last shown.
					if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.dalmerix.songs.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update on a track change.
			} else if ("com.dalmerix.songs.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dalmerix.songs.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver () {

		}

		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}
}
