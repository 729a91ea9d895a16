/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome
 * through in-app local broadcasts. Callers send load, expand, save or cancel action intents;
 * onHandleIntent handles the first three one at a time, while a cancel arrives through
 * onStartCommand on the main thread and marks the running loader or expander as cancelled. The
 * last loaded or expanded playlist sits in a static field that expand and save read as their
 * input, so a load or expand has to come first. Each setStatus call also writes the status to
 * private shared preferences, which the static is* helpers read back.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1594233292_ea78669e7f_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Held so that a cancel intent or onDestroy can stop an expansion while onHandleIntent is
	 * still running it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by each load and each save, so it always refers to the most recent file operation.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	/**
	 * In-memory copy of the current status; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static handoff: load and expand store their result here, and expand and save take their
	 * input from here.
	 */
	private static Playlist sharedPlaylist;

	private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * 24 hours; used only when a load intent has no max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	private static final String FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	@Override
	public void onCreate() {
		super.onCreate();

    	// Broadcasts stay within the app
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Signal a cancellation if one was requested
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent matches none of its
		// actions and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
	    // Stop loading if the service is not saving
	    if (status != PlaylistStatus.SAVING) {
		    if ((fileHandler != null) && (fileHandler.isRunning() || fileHandler.isPending())) {
		       fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
	    }
	    // Stop expanding
	    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
	       expander.cancel();
	    }
		super.onDestroy();
	}

	public Shoutcastradio_1594233292_ea78669e7f_PlaylistManager() {
		super("Shoutcastradio_1594233292_ea78669e7f_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
	        if (settings.contains(STATUS_KEY)) {
	        	String stored = settings.getString(STATUS_KEY,
	        			PlaylistStatus.UNKNOWN.name());
	        	result = PlaylistStatus.valueOf(stored);
	        }
        }
        return result;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
    	boolean result = false;
    	PlaylistStatus status = getStoredStatus(context);
        result = (status == PlaylistStatus.LOADING) ||
        		(status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
    	boolean result = false;
    	PlaylistStatus status = getStoredStatus(context);
        result = (status == PlaylistStatus.SAVING) ||
        		(status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
    	boolean result = false;
    	PlaylistStatus status = getStoredStatus(context);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
    
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    
	    // Create intent to load audio file
	    Intent intent = new Intent(ACTION_LOAD, null, context,
	    		Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.class);
	    intent.putExtra(FILENAME, filename);
	    intent.putExtra(MAX_AGE_MILLISECS, 0L);

	    return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// The 24-hour default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
	            
	            // A null or empty filename gives ERROR_LOADING and an error broadcast without a
	            // playlist id.
	            if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist file
					playlist = loadPlaylist(filename,
							maxAgeMillisecs);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
			    // Any cancel signal, whether the service flag, the loader or a leftover expander,
			    // turns the result into CANCELLED_LOADING even if a playlist was read.
			    if (!cancelled &&
			    		((fileHandler == null) || !fileHandler.isCancelled()) &&
			    		((expander == null) || !expander.isCancelled())) {
				    if (playlist != null) {
				    	if (playlist != null) {
				    		// Broadcast loaded playlist
				    		Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Stored before the broadcast goes out, so a receiver that calls
					        // getSharedPlaylist sees the new playlist.
					        sharedPlaylist = playlist;
					        broadcastIntent.putExtra(FILENAME, filename);
					        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
				    	}
				        return;
				    } else {
				        // The status name lets receivers tell STALE from NOT_FOUND or
				        // ERROR_LOADING, which is also set if open reported a failure without
				        // throwing.
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(STATUS, status.name());
				        broadcastIntent.putExtra(FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcastIntent);
				    }
			    } else {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
			    }
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a playlist from an earlier load or expand; without one it
				// reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist origPlaylist = sharedPlaylist;
				if (origPlaylist != null) {
				    // Each resource id defaults to 0 when its extra is missing, and getStringArray
				    // rejects 0 with Resources.NotFoundException.
				    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(
				    		DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID,
				    		0);
				    String filename = intent.getStringExtra(FILENAME);
				    // A null filename also passes this test because "".equals(null) is false;
				    // savePlaylist later rejects it, giving ERROR_SAVING.
				    if (!"".equals(filename)) {
				        saveAfterExpanding = intent.getBooleanExtra(
				        		SAVE_AFTER_EXPANDING, false);
				    }
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, origPlaylist.id);
	            	} else if (origPlaylist != null) {
	            		Resources resources = this.getResources();
	            		if (resources != null) {
	            			expander = new Playlist.PlaylistExpander(origPlaylist.id,
	            					origPlaylist.title);
	            			if (expander != null) {
							    String[] files = resources.getStringArray(filesResId);
							    String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(
							    		descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							    // The id and title go through the constructor; these four fields
							    // carry the rest of the original metadata into the expanded
							    // playlist.
							    expander.description = origPlaylist.description;
							    expander.imageUrl = origPlaylist.imageUrl;
							    expander.author = origPlaylist.author;
							    expander.album = origPlaylist.album;
							    playlist = expander.addTracks(files, titles, descriptions,
							    		trackTypes).build();
		            		}
	            		}
	            	}
			    } else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    	return;
			    }
			    
			    // A cancel that arrives while tracks are being added discards the built playlist.
			    if ((expander != null) && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, origPlaylist.id);
	        		return;
				}
	    		if (playlist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			// AudioService is given the original playlist, before sharedPlaylist is
	    			// replaced by the expanded one.
	    			AudioService.onPlaylistExpanded(origPlaylist);
	    			if (playlist != null) {
	    				// Broadcast expanded playlist
	    				Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        sharedPlaylist = playlist;
				        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
	    			}

				    if (saveAfterExpanding) {
				        // Saving runs within this same intent, so the status moves EXPANDED,
				        // SAVING, then SAVED or ERROR_SAVING.
				        savePlaylist(playlist, intent.getStringExtra(FILENAME));
				    }
	    		} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, origPlaylist.id);
			    	return;
	    		}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist origPlaylist = sharedPlaylist;
				savePlaylist(origPlaylist, intent.getStringExtra(FILENAME));
			}
		}
	}

	/**
	 * Returns the playlist only when the file is fresh; otherwise returns null and leaves the
	 * reason in status. For example, with the 24-hour limit, a file written 10 hours ago has an
	 * age of 36,000,000 ms, which is within 86,400,000, so it is FRESH, while one written 30 hours
	 * ago is STALE. A timestamp in the future gives a negative age, which is treated as stale
	 * unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();

		// Load playlist
        if (fileHandler != null) {
            try {
            	// Get current system time
            	long nowMillisecs = System.currentTimeMillis();
            	
            	// Get last modified time
                fileHandler.load(this, filename);
            	// A cancelled load leaves the status at LOADING here; onHandleIntent's cancel
            	// check then sets CANCELLED_LOADING.
            	if (!fileHandler.isCancelled() &&
            			!fileHandler.isFailed()) {
	                // Load playlist unless it is stale
	
	            	long ageMillisecs = nowMillisecs -
	            			fileHandler.timestamp;
	            	if (maxAgeMillisecs <= 0L ||
	            			((ageMillisecs >= 0L) &&
	            					(ageMillisecs <= maxAgeMillisecs))) {
	                	playlist = fileHandler.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	            	} else {
	            		setStatus(PlaylistStatus.STALE);
	            		return playlist;
	            	}
            	} else if (fileHandler.isFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		}
    	return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
			(filename != null) &&
			(!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
	    	// Save playlist
        	fileHandler = new Playlist.PlaylistLoader(playlist);
        	if (fileHandler != null) {
	            try {
	        		fileHandler.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		broadcastPlaylistSaved(filename);
	        		return;
	        	} catch (IOException ioe) {
	        		ioe.printStackTrace();
	        	}
        	} else {
        		return;
        	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory status and the stored status in step; the status fields are read later
	 * by broadcasts here and by the static helpers in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
        		MODE_PRIVATE);
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
		        editor.putString(key, status.name());
		        // commit writes synchronously, so the stored status is already updated before any
		        // broadcast that follows.
		        editor.commit();
	        }
        }
    }

	private void broadcastPlaylistSaved(String filename) {
	    // Send a broadcast to indicate playlist was saved
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always included; filename and playlist id are added only when non-null,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String id) {
	    // Send a broadcast to indicate an error
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
