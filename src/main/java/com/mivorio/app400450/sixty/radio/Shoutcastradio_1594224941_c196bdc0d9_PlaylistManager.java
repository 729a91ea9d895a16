/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each result by local broadcast and recording a PlaylistStatus both in a field and in
 * private SharedPreferences. Load reads a file and checks its age, expand builds a new playlist
 * from four string-array resources plus the current playlist's metadata, and save writes a
 * playlist to a file. The result is kept in a static field that outlives each service instance, so
 * an expand or a plain save needs a playlist loaded or set first. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, and its flags reach the worker through volatile fields.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1594224941_c196bdc0d9_PlaylistManager extends IntentService {

	public static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224941_c196bdc0d9.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224941_c196bdc0d9.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224941_c196bdc0d9.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224941_c196bdc0d9.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	
	/**
	 * Shared by every instance and by other classes through the accessors below; expand reads it
	 * and replaces it, and a SAVE intent writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static final String ACTION_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224941_c196bdc0d9.PlaylistManager.";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224941_c196bdc0d9.PlaylistManager";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** 24 hours in milliseconds */
	private static final long DEFAULT_MAX_AGE = 1000 /* millisecs */ * 60 /* secs */ 
		* 60 /* mins */ * 24 /* hours */;

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * Obtained in onCreate; every broadcast goes through it, so results reach only receivers
	 * registered inside this app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance, so later LOAD or EXPAND
	 * intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/** The last known status of the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reused for both loading and saving, so onStartCommand and onDestroy can cancel whichever
	 * operation last created it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Shoutcastradio_1594224941_c196bdc0d9_PlaylistManager() {
		super("Shoutcastradio_1594224941_c196bdc0d9_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any successfully read
	 * file counts as FRESH, however old it is.
	 */
	static Intent newLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1594224941_c196bdc0d9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Reads the last status written by setStatus, so callers outside the service can query it even
     * when no instance is running. The stored text goes through PlaylistStatus.valueOf, which
     * throws if it matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if(prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	boolean b = getStatus(context) == PlaylistStatus.EXPANDING;
    	return b;
    }
   
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * The broadcast manager must exist before any intent is handled, because every branch of
	 * onHandleIntent can end in a broadcast.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The status check guards only the loader cancellation; the expander is cancelled whenever it
	 * is still running or pending, whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Don't stop the loader while it is saving to disk
		if (status != PlaylistStatus.SAVING)
 		if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{ 
 			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Every branch sets a status before it broadcasts, because the error and not-loaded broadcasts
	 * copy the status field into EXTRA_STATUS.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is the 24-hour default, 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (file != null && ! ("".equals(file))) {
					// Load the file
					Playlist playlist = loadPlaylist(file, maxAge);
					// A cancel can arrive from the main thread while loadPlaylist is running, so
					// the flag and both helpers are checked again after it returns.
					if (!cancelled 
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							currentPlaylist = playlist;
							if (currentPlaylist != null) {
								Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            broadcastIntent.putExtra(EXTRA_FILENAME, file);
					            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					            broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported itself
                            // failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status is set before broadcastError so the broadcast carries
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				} else {
					// A null or empty file name is rejected here without any loader being created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Taken once, so the rest of the expansion works on one playlist even if
				// currentPlaylist is replaced during it.
				final Playlist original = currentPlaylist;
				if (original != null) {
					playlistId = original.id;

					// All four resource ids are required; a missing one stays 0, and
					// Resources.getStringArray throws for an id it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// Saving follows only when the extra is true and the file name is not empty;
			    	// savePlaylist then checks the name again and reports ERROR_SAVING for null.
			    	boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			    	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						playlist = null;
			    	} else 
			    	if (original != null) {
						Resources res = getResources();
						if (res != null) {
			    			// Stored in the field before use so that a cancel arriving meanwhile
			    			// can reach it through onStartCommand or onDestroy.
			    			playlistExpander = 
			    				new Playlist.PlaylistExpander(original.id, original.title);
			    			if (playlistExpander != null) {
			    				String[] fileNames = res.getStringArray(filesResId);
			    				String[] titles = res.getStringArray(titlesResId);
			    				String[] descriptions = res.getStringArray(descriptionsResId);
			    				String[] trackTypes = res.getStringArray(typesResId);
			    				// The local copy keeps working on this expander even if the field
			    				// is reassigned; the metadata is copied so the expanded playlist
			    				// keeps the original's description, author, image, album, id and
			    				// title.
			    				Playlist.PlaylistExpander expander = playlistExpander;
			    				expander.description = original.description;
			    				expander.author = original.author;
			    				expander.imageUrl = original.imageUrl;
			    				expander.album = original.album;
			    				playlist = expander.addTracks(fileNames, 
			    						titles, 
			    						descriptions, 
			    						trackTypes).build();
			    			}
						}
					}
					
					// A cancel during build returns here, before currentPlaylist is replaced and
					// before any save.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the original playlist, and currentPlaylist is replaced
						// with the expanded one only after this call.
						AudioService.onPlaylistExpanded(original);

						if (playlist != null) {
	                         Intent broadcastIntent = new Intent();
	                         broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                         currentPlaylist = playlist;
	                         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	                         broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no playlist in currentPlaylist, savePlaylist ends in ERROR_SAVING and an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * The error flag starts true and is cleared only once save returns without an IOException, so
	 * a null playlist, an empty or null name and a failed write all end in ERROR_SAVING with an
	 * error broadcast. SAVING is set again because after an expand the status is EXPANDED.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		boolean error = true;
		if (playlist != null && file != null && ! "".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees SAVING and does not cancel this loader midway
			// through a write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					broadcastPlaylistSaved(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}
	
	private void broadcastPlaylistSaved(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers must call setStatus first; the file and
	 * playlist id extras are added only when not null.
	 */
	private void broadcastError(String file, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent. The CANCEL intent is still passed to super and
	 * later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when loading is neither cancelled nor failed and the file is within
	 * maxAge; every other path returns null, setting STALE, NOT_FOUND or ERROR_LOADING where it
	 * applies.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = null;
			try {
				long timeBefore = System.currentTimeMillis();
				playlistLoader.load(Shoutcastradio_1594224941_c196bdc0d9_PlaylistManager.this, file);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// The time is taken before loading, so the time spent loading does not add to
					// the age.
					long age = timeBefore - playlistLoader.timestamp;
					// With the 24-hour default, a file written 30 hours earlier gives an age of
					// 108,000,000 ms, over 86,400,000, so STALE. A timestamp in the future gives a
					// negative age, which is also stale, and a maxAge of 0 or less skips the
					// check.
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = playlistLoader.getPlaylist(Shoutcastradio_1594224941_c196bdc0d9_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return null;
	}

	/**
	 * The field serves this instance's broadcasts and onDestroy; the stored copy serves the static
	 * getStatus readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * commit writes synchronously, which blocks only the worker thread here, so a getStatus call
	 * after this returns sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
