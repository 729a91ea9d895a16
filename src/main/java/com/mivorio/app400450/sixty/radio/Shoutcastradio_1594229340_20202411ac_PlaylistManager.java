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

/**
 * Each request runs on one worker thread, in arrival order. The status is also stored in private
 * SharedPreferences so the static accessors can read it without a service instance.
 */
public class Shoutcastradio_1594229340_20202411ac_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private final static String PREFERENCES_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager";
    private final static String PREFIX = PREFERENCES_NAME + ".";
    private final static String PREFERENCE_STATUS = "STATUS";

    /**
     * The max age of 0 turns off the age check in loadPlaylist, so a saved copy is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594229340_20202411ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives the service between requests. EXPAND reads it as its source and SAVE
     * writes it out; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;	// Set once a cancel request has been received.

    public Shoutcastradio_1594229340_20202411ac_PlaylistManager() {
        super("Shoutcastradio_1594229340_20202411ac_PlaylistManager");
    }

    // Load the named playlist, unless it is older than maxAge.
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Stored in the field before opening so a CANCEL handled on the main thread can mark this
        // loader cancelled. Returns null when the file is missing, stale, failed or cancelled; the
        // status set here gives the reason.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus loaderFailureStatus = null;
            try {
                // Set current time - we will need this.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Carry on only if the loader was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A maxAge of zero or less disables the age check.
                    final long playlistAge = now - loader.timestamp;	// A negative age counts as stale.
                    // Example: with maxAge 86,400,000 a file stamped 90,000,000 ms ago is STALE
                    // and nothing is read; one stamped 1,000 ms ahead of now (age -1,000) is STALE
                    // too.
                    if (maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge) {
                        // Now get the playlist.
                        playlist = loader.getPlaylist(this);
                        // We got Playlist object - save the status.
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the newly loaded Playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    loaderFailureStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND without a stack trace.
                loaderFailureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loaderFailureStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (loaderFailureStatus != null) {
                setStatus(loaderFailureStatus);
            }
		}

		return playlist;
	}

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or on IOException, it ends
     * with ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String saveAsFilenameString) {
		// Check objects.
        if (playlist != null && saveAsFilenameString != null && !"".equals(saveAsFilenameString)) {
			// Set status.
	    	setStatus(PlaylistStatus.SAVING);
            // Initialize object.
            loader = new Playlist.PlaylistLoader(playlist);
            // Proceed.
	    	if (loader != null) {
	    		// Attempt to save playlist.
	    		try {
	    			// Call playlist loader save method.
	    			loader.save(this, saveAsFilenameString);
	    			// Assuming no exception was thrown we saved the playlist, so broadcast intent to let the world know this.
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(saveAsFilenameString);
	    			// Skips the error status and broadcast below.
	    			return;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
		}
		// If we didn't compete the save successfully then let them know.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAsFilenameString, null);
	}

	// Broadcast events.
    private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * The status extra is taken from the current status, so call setStatus first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Must be set before any broadcast; onCreate runs before onHandleIntent.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt current loader/expander.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending())) {
			// Skipped while status is SAVING, so the loader used for a save is not marked
			// cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

	    super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
    	    if (ACTION_LOAD.equals(action)) {
        		// Stored first so isLoading() reports true while the file is read.
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent; createLoadIntent always sets
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 86,400,000 = 24 hours in milliseconds.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any one of the service flag, the loader's state or the expander's state
                    // turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // Let clients know that we finished.
            				if (loadedPlaylist != null) {
        						final Intent playlistLoadedIntent = new Intent(PLAYLIST_LOADED_ACTION);
        						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only after a successful load that was not cancelled.
                                currentPlaylist = loadedPlaylist;	// Save reference to Playlist that we just successfully loaded.
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        						broadcastManager.sendBroadcast(playlistLoadedIntent);
            				}
                        } else {
                            // Status failure status may have been set, so broadcast that we got a null playlist.
        					final Intent playlistNotLoadedIntent = new Intent(PLAYLIST_NOT_LOADED_ACTION);
        					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Carries the reason set in loadPlaylist, such as STALE, NOT_FOUND or
        					// ERROR_LOADING.
        					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        // We were interrupted.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    }
                } else {
                    // No filename supplied.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename is null or empty here; broadcastError leaves out a null
                    // filename.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Initialisation.
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		String playlistId = null;
        		Resources resources = null;
        		int filesResourceId = 0;
        		int titlesResourceId = 0;
        		int descriptionsResourceId = 0;
        		int trackTypesResourceId = 0;
        		String userSaveFilename = null;
        		String[] files = null;
        		String[] titles = null;
        		String[] descriptions = null;
        		String[] trackTypes = null;
    			// Get current playlist.
    			final Playlist sourcePlaylist = currentPlaylist;
    			// EXPAND works on the static currentPlaylist, so a LOAD must have succeeded or
    			// setCurrentPlaylist been called first.
    			if (sourcePlaylist == null) {
    				// Nothing to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
            	playlistId = sourcePlaylist.id;
            	// Get the resource identifiers of the track arrays.
        		filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			// Filename to save under if successfully expanded.
    			userSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
        		// An empty save filename means the caller does not want us to perform the save.
        		boolean saveWhenComplete = false;
        		// Only the empty string is excluded. A null filename still takes the boolean
        		// extra, and savePlaylist then ends with ERROR_SAVING.
        		if (!"".equals(userSaveFilename)) {
        			// The caller is supplying a save filename.
        			saveWhenComplete = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		}
            	// Checked once before expanding; a cancel during expansion shows through
            	// expander.isCancelled() below.
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
        		} else if (sourcePlaylist != null) {
    				// Now check we have our resources.
    				resources = getResources();
		    		if (resources != null) {
                        // Create an expander object.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
			    		if (expander != null) {
			    			// Get the files to set up arrays.
			    			files = resources.getStringArray(filesResourceId);
			    			// Get the titles to set up arrays.
			    			titles = resources.getStringArray(titlesResourceId);
			    			// Get the descriptions to set up arrays.
			    			descriptions = resources.getStringArray(descriptionsResourceId);
			    			// Get the track types to set up arrays.
			    			trackTypes = resources.getStringArray(trackTypesResourceId);
			    			// Pass items to set up the in memory playlist.
				    		expander.author = sourcePlaylist.author;
				    		expander.imageUrl = sourcePlaylist.imageUrl;
				    		expander.description = sourcePlaylist.description;
				    		expander.album = sourcePlaylist.album;
                            // The four arrays are passed together. Author, image URL, description
                            // and album are copied from the source before expanding.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    		} else {
			    			playlist = null;
			    		}
		    		} else {
		    			playlist = null;
		    		}
        		}
    			// Cancellation wins over a non-null result.
    			if (expander != null && expander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
    			} else if (playlist != null) {
    				// We got Playlist object - save the status.
    				setStatus(PlaylistStatus.EXPANDED);
    				// Let the audio service know about the expanded playlist.
    		    	AudioService.onPlaylistExpanded(sourcePlaylist);
    		    	// Let clients know that we finished.
    				if (playlist != null) {
						final Intent playlistExpandedIntent = new Intent(PLAYLIST_EXPANDED_ACTION);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later SAVE writes this
                        // one.
                        currentPlaylist = playlist;	// Save reference to Playlist that we just successfully expanded.
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
    				}
    				// Carry on with rest of work based on our expansion.
	    			if (saveWhenComplete) {
	    				// Proceed to save the playlist we created.
	    				savePlaylist(playlist, userSaveFilename);
	    			}
    			} else {
    				// Playlist expansion failed.
    				// Set status.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
    			}
            } else if (ACTION_SAVE.equals(action)) {
		    	// Set status.
		    	setStatus(PlaylistStatus.SAVING);
		    	// Save the current playlist.
	    		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// We process cancellation in the onStartCommand() method.
		    }
        }
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
    	    if (ACTION_CANCEL.equals(action)) {
    	    	// Runs on the main thread, so it reaches a load or expansion already in progress.
    	    	// Nothing shown clears it, so later LOAD or EXPAND requests on this instance
    	    	// report cancelled.
    	    	cancelled = true;
        		// Interrupt current loader/expander.
        		if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
		    }
        }
    	// The CANCEL intent is still queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

	// Utilities.
	private void setStatus(final PlaylistStatus status) {
		// The field serves this instance; the stored copy serves static readers elsewhere.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}
	
	// Static utilities.
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStoredStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStoredStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also true during EXPANDING.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStoredStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	// Accessors.
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
    	// Open shared preferences.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast.
                editor.commit();
            }
        }
    }
}
