/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * private file, expanding the current playlist with string-array resources, saving it, and
 * cancelling. Each step records its status in a volatile field and also writes it to shared
 * preferences under "STATUS", so the static helpers can query progress from other components
 * without a service instance. Results go out as local broadcasts that carry the filename, playlist
 * id or status. The playlist that was last loaded or expanded sits in a static field, and the SAVE
 * and EXPAND actions read it from there. CANCEL is caught in onStartCommand on the main thread,
 * which sets flags that the worker checks after its long calls.
 */
package com.dalmerix.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294168_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of this service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE both work on whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * change its state on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never reset, so every later check in this instance sees it
     * as true.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Creates an intent that makes this service load a saved playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Built from getActionPrefix so that it matches the comparison in onHandleIntent.
        Intent i = new Intent(Audio294168_PlaylistManager.getActionPrefix() + "action.LOAD",
        		null, context, Audio294168_PlaylistManager.class);

        /* "filename": String file name to load the playlist from
         */
        i.putExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME", filename);
        /* "max_age_ms": Long value with number of ms after which saved playlist
         * should be considered stale. 0 means the playlist is always fresh.
         */
        i.putExtra("com.dalmerix.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return(i);
    }
    
    /**
     * Returns a playlist only when the file loads, is not cancelled or FAILED, and is fresh
     * enough. Otherwise it returns null and leaves a status behind: STALE, NOT_FOUND or
     * ERROR_LOADING. A FAILED state without an exception leaves the caller's LOADING status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                long start_ms = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // The state is checked because a CANCEL on the main thread can flip it while load
                // runs.
                if (this.playlistFile.isCancelled() ||
                	this.playlistFile.state ==
                		Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    // playlist = null, return immediately
                } else {
                    // Age is measured from the time just before load started. For example, a
                    // timestamp 1000 ms earlier gives age_ms 1000.
                    long age_ms = start_ms - this.playlistFile.timestamp;
                    // A max_age_ms of zero or less accepts any timestamp. Otherwise the age must
                    // lie in 0..max_age_ms: with a limit of 86400000, an age of 1000 is fresh,
                    // while a negative age (a timestamp after start_ms) or 90000000 is stale.
                    if (max_age_ms <= 0 || age_ms >= 0 && age_ms <= max_age_ms) {
                        playlist =
                        		new Playlist(this.playlistFile, this);
                        this.setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);                        
                    }
                    else {
                        this.setStatus(PlaylistManagerStatus.STALE);
                        // playlist = null, return immediately
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Any other value is the name last
     * written by setStatus, possibly from an earlier run of the service.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		"com.dalmerix.songs.Audio294168.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        if (prefs.contains("STATUS")) {
	        	status = PlaylistManagerStatus.
	        			valueOf(prefs.getString(
	        					"STATUS",
	        					status.name()));
            }
        }
        return(status);
    }

    /**
     * Shared prefix for both action and broadcast names. Senders and receivers must build names
     * from it to match.
     */
    public static String getActionPrefix() {
        return("com.dalmerix.songs.Audio294168.PlaylistManager.");
    }

    static void setCurrentPlaylist(Playlist p) {
    	Audio294168_PlaylistManager.currentPlaylist = p;
    }

    public Audio294168_PlaylistManager() {
        super("Audio294168_PlaylistManager");
    }

    private void savePlaylist(Playlist p, String filename) {
        // An empty or null filename fails here with ERROR_SAVING before any file is opened.
        if (p == null || filename == null || "".equals(filename)) {
            // handle error saving
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING also keeps onDestroy from marking this file CANCELLED.
        this.setStatus(PlaylistManagerStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(p);
        if (this.playlistFile == null) {
            return;
        }
        try {
        	this.playlistFile.state =
        			Playlist.PlaylistFile.PlaylistFileState.SAVING;
        	DataOutputStream fout = null;
        	try {
                fout = new DataOutputStream(
                		new BufferedOutputStream(openFileOutput(
                				filename,
                				Context.MODE_PRIVATE)));
                this.playlistFile.write(fout);
    			this.playlistFile.state =
    					Playlist.PlaylistFile.PlaylistFileState.SAVED;
        	} catch (IOException e) {
        		// Mark the playlist file as failed
        		this.playlistFile.state =
        				Playlist.PlaylistFile.PlaylistFileState.FAILED;
        		// Rethrown after marking FAILED so that the outer catch sets ERROR_SAVING and
        		// broadcasts the error. The finally block still closes the stream first.
        		throw e;
        	} finally {
        		if (fout != null) {
        			try {
                        // Flush sits in a try so that close runs even if flush throws. An
                        // exception from either one also reaches the outer catch.
                        fout.flush();
        			} finally {
                        fout.close();
        			}
        		}
        	}
    		// Reached only after the write, flush and close all succeed, so the SAVED broadcast
    		// means the file is complete.
    		this.setStatus(PlaylistManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio294168_PlaylistManager.getActionPrefix() +
            		"broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME",
            		filename);

            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first, which broadcastError reads, then persists it. commit
     * writes synchronously, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
        		"com.dalmerix.songs.Audio294168.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * The STATUS extra comes from the current status field, so callers set the error status before
     * calling this. Every caller in this class does so.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(Audio294168_PlaylistManager.getActionPrefix() +
        		"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmerix.songs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
        	intent.putExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
        	intent.putExtra("com.dalmerix.songs.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return(Audio294168_PlaylistManager.currentPlaylist);
    }

    /**
     * These helpers read the stored status, not a live instance. They report the last value
     * written, and that value remains after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistManagerStatus status = readStatus(context);
    	return(status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistManagerStatus status = readStatus(context);
    	return(status == PlaylistManagerStatus.LOADING ||
    			status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistManagerStatus status = readStatus(context);
    	return(status == PlaylistManagerStatus.SAVING ||
    			status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent broadcasts anything. IntentService calls onCreate
        // before it delivers intents.
        this.broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

    /**
     * Runs on the main thread, possibly while the worker is still inside load or expand. Changing
     * the states here lets those objects notice the stop.
     */
    @Override
    public void onDestroy() {
        // mark an unfinished playlist file as cancelled, unless saving
    	if (this.status != PlaylistManagerStatus.SAVING &&
    		this.playlistFile != null) {
	        if (this.playlistFile.state ==
	        		Playlist.PlaylistFile.PlaylistFileState.LOADING ||
	            this.playlistFile.state ==
	            Playlist.PlaylistFile.PlaylistFileState.SAVING) {
	        	this.playlistFile.state =
	        			Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	        }
    	}
        // if this.expander is still running, cancel expander
        if (this.expander != null &&
        	(this.expander.state ==
        		Playlist.PlaylistExpander.ExpanderState.PENDING ||
        	this.expander.state ==
        		Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
        	this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio294168_PlaylistManager.getActionPrefix() +
            	"action.LOAD").equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // turns true even for a request that fails at once.
                this.setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(
                		"com.dalmerix.songs.PlaylistManager.extra.FILENAME");
                long max_age_ms = intent.getLongExtra(
                		"com.dalmerix.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                		24 * 60 * 60 * 1000);	// good for 1 day
                if (filename == null || "".equals(filename)) {
                    // handle error loading
                	this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist =
                	this.loadPlaylist(filename, max_age_ms);
                // Checked after loading because a CANCEL can arrive during the load. Any of the
                // three flags turns the result into CANCELLED_LOADING, even if a playlist came
                // back.
                if (this.cancelled ||
                	(this.playlistFile != null &&
                		this.playlistFile.isCancelled()) ||
                	(this.expander != null &&
                	 this.expander.isCancelled())) {
                	this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A null playlist here means stale, missing, failed or unreadable. The STATUS
                // extra tells receivers which status loadPlaylist left.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                    		Audio294168_PlaylistManager.getActionPrefix() +
                    		"broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(
                    		"com.dalmerix.songs.PlaylistManager.extra.STATUS",
                    		this.status.name());
                    notLoadedIntent.putExtra(
                    		"com.dalmerix.songs.PlaylistManager.extra.FILENAME",
                    		filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    // handle successful loading
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(
                    		Audio294168_PlaylistManager.getActionPrefix() +
                    		"broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // sees the new playlist.
                    Audio294168_PlaylistManager.setCurrentPlaylist(playlist);
                    loadedIntent.putExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.dalmerix.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            }
            else if ((Audio294168_PlaylistManager.getActionPrefix() +
            		"action.EXPAND").equals(action)) {
                this.setStatus(PlaylistManagerStatus.EXPANDING);
            	// EXPAND needs a playlist that an earlier LOAD or setCurrentPlaylist stored.
            	// Without one it reports ERROR_EXPANDING.
            	Playlist playlist = Audio294168_PlaylistManager.currentPlaylist;
            	if (playlist == null) {
            		this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
        		// Captured so that the cancellation error after expand can name the source
        		// playlist.
        		String playlist_id = playlist.playlistId;
            	Playlist outputPlaylist = null;
            	// Each of the four resource ids defaults to 0 and is passed straight to
            	// getStringArray, so senders must supply all of them.
            	int tracksFilesResId = intent.getIntExtra(
            			"com.dalmerix.songs.PlaylistManager.extra.FILES_RES_ID", 0);
            	int tracksTitlesResId = intent.getIntExtra(
            			"com.dalmerix.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int tracksDescriptionsResId = intent.getIntExtra(
            			"com.dalmerix.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra(
            			"com.dalmerix.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String playlist_save_file =
            			intent.getStringExtra("com.dalmerix.songs.PlaylistManager.extra.FILENAME");
            	boolean save_after_expanding = false;
            	// A missing filename is null rather than "", so it also reads the flag.
            	// savePlaylist then rejects the null name with ERROR_SAVING.
            	if (!"".equals(playlist_save_file)) {
                	save_after_expanding = intent.getBooleanExtra(
                			"com.dalmerix.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	}
            	if (this.cancelled) {
                	this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.playlistId);
                    return;
                }
            	else if (playlist != null) {
                	// Set up an expander object to do the work.
                	// Store it in this.expander to allow the expander to
                	// be accessed, in particular for cancellation.
                    Resources resources = getResources();
                    if (resources != null) {
                    	// Kept in a field rather than a local so that onStartCommand and onDestroy
                    	// can cancel it during expand.
                    	this.expander = new Playlist.PlaylistExpander(
                    			playlist.playlistId, playlist.items);
                    	if (this.expander != null) {
                    		String[] tracksFiles = resources.getStringArray(
                    				tracksFilesResId);
                    		String[] tracksTitles = resources.getStringArray(
                    				tracksTitlesResId);
                    		String[] tracksDescriptions = resources.getStringArray(
                    				tracksDescriptionsResId);
                    		String[] trackTypes = resources.getStringArray(
                    				trackTypesResId);
                        	// Copies the source playlist's metadata so that the built playlist
                        	// keeps its title, keywords, description and options.
                        	this.expander.title = playlist.title;
                        	this.expander.keywords = playlist.keywords;
                        	this.expander.description = playlist.description;
                        	this.expander.options = playlist.options;
                    		// The arrays go to expand in the order files, titles, descriptions,
                    		// types.
                    		outputPlaylist =
                    				this.expander.expand(
                    						tracksFiles,
                    						tracksTitles,
                    						tracksDescriptions,
                    						trackTypes).buildPlaylist();
                    	}
                    }
            	}
                // Checked after expand returns because cancellation arrives from the main thread
                // while expand runs.
                if (this.expander != null && this.expander.isCancelled()) {
                	this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist_id);
                    return;
                }
            	if (outputPlaylist == null) {
            		this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlist.playlistId);
            	}
            	else {
                	this.setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is notified before the current playlist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(outputPlaylist);
                    if (outputPlaylist != null) {
                    	Intent expandedIntent = new Intent();
                    	expandedIntent.setAction(
                    			Audio294168_PlaylistManager.getActionPrefix() +
                    			"broadcast.PLAYLIST_EXPANDED");
                    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// As in LOAD, the expanded playlist becomes current before receivers are
                    	// told about it.
                    	Audio294168_PlaylistManager.setCurrentPlaylist(outputPlaylist);
                    	expandedIntent.putExtra("com.dalmerix.songs.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.playlistId);
                    	this.broadcastManager.sendBroadcast(expandedIntent);
                    }
            		// The save runs on the same worker thread after the expanded broadcast, so the
            		// status moves from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
            		if (save_after_expanding) {
            			this.savePlaylist(outputPlaylist, playlist_save_file);
            		}
            	}
            } else if ((Audio294168_PlaylistManager.getActionPrefix() +
            		"action.SAVE").equals(action)) {
                this.setStatus(PlaylistManagerStatus.SAVING);
            	// Saves whatever is current at the moment the intent is handled, not when it was
            	// sent.
            	this.savePlaylist(Audio294168_PlaylistManager.currentPlaylist,
            			intent.getStringExtra(
            					"com.dalmerix.songs.PlaylistManager.extra.FILENAME"));
            }
            else if ((Audio294168_PlaylistManager.getActionPrefix() +
            		"action.CANCEL").equals(action)) {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy. The intent is still passed to super, so it later reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        if ((Audio294168_PlaylistManager.getActionPrefix() +
	        		"action.CANCEL").equals(intent.getAction())) {				    	
				// Set before the flags on the file and expander so that the worker sees
				// cancellation whichever one it checks first.
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state =
							Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// this results in onDestroy() getting called
				this.stopSelf();
	        }
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
