/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load intent reads a file
 * through Playlist.PlaylistLoader and checks its age. An expand intent builds a larger playlist
 * from the current one and string-array resources, using Playlist.PlaylistExpander. A save intent
 * writes the current playlist to a file. Every step goes through setStatus, which keeps the field
 * and the shared-preferences copy in step for the static read helpers. Expand and save read the
 * static currentPlaylist, so a successful load, an expand or setCurrentPlaylist must come first;
 * cancel intents act on the main thread through the volatile fields.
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

/***
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts. The current status is also kept in
 * shared preferences so that other components can query it.
 */

public class Shoutcastradio_1594226880_b093661bb8_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.ERROR";

	private static final String PREFERENCES_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which is how a cancel reaches a job already running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. It is set when a load or expand succeeds
	 * and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1594226880_b093661bb8_PlaylistManager() {
		super("Shoutcastradio_1594226880_b093661bb8_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the freshness test in loadPlaylist, since only positive values
	 * are checked; any file that reads without error is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594226880_b093661bb8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Falls back to UNKNOWN when no status has been stored yet. valueOf needs the stored string to
	 * be an exact constant name, which saveStatus provides by writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * EXPANDING also counts as loading, so a caller waiting on a load keeps waiting through an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Every ACTION_ constant begins with this string followed by "action." or "broadcast.", so
     * receivers can match the whole family by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.";
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent. The cancel intent still
		// goes to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
						// The loader is stopped by setting its state directly, while the expander
						// has its own cancel method.
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work starts, so other components see the job as in
				// progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0, which switches off the age check; senders
				// that omit the extra get one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// onStartCommand can set the flag while loadPlaylist runs. The expander
					// checked here may be one left over from an earlier expand on this service
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept for error broadcasts sent after the expansion attempt.
					String savedPlaylistId = sourcePlaylist.id;
					// These resource ids default to 0 when absent; each must name a string-array
					// resource for the getStringArray calls below to succeed.
					int filesResId = 0;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);

					int titlesResId = 0;
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);

					int descriptionsResId = 0;
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);

	                int trackTypesResId = 0;
	                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because only the empty string is excluded;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// A cancel that arrived before this point skips building the expander
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					} else {
	                    Resources resources;
						if (sourcePlaylist == null || (resources = getResources()) == null) {
							playlist = null;
						} else {
							// Stored in the field before any work, so onStartCommand and onDestroy
							// can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander == null) {
								playlist = null;
							} else {
								String[] streamNamePatterns = resources.getStringArray(filesResId);
								String[] trackTitlePatterns = resources.getStringArray(titlesResId);
								String[] trackDescriptionPatterns = resources.getStringArray(descriptionsResId);
	                            String[] trackTypePatterns = resources.getStringArray(trackTypesResId);

	                            // The expanded playlist inherits the source's author, image, album
	                            // and description.
	                            expander.author = sourcePlaylist.author;
	                            expander.imageUrl = sourcePlaylist.imageUrl;
	                            expander.album = sourcePlaylist.album;
	                            expander.description = sourcePlaylist.description;

								playlist = expander.addTracks(streamNamePatterns,
													  trackTitlePatterns,
													  trackDescriptionPatterns,
	                                                  trackTypePatterns)
												.build();
							}
						}
	                }
					// A cancel that lands during addTracks is caught here and overrides any
					// playlist the builder returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylistId);
					} else {

						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
	                        AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source as the current one
								// before receivers are told.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
	                        // The save runs on the same worker thread after the expanded
	                        // broadcast, so the status goes EXPANDED, then SAVING, then SAVED or
	                        // ERROR_SAVING.
	                        if (saveAfterExpanding) {
	                            savePlaylist(playlist, filename);
	                        }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, savedPlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, the save
                // ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    // Cancellation is handled in onStartCommand
			}
		}
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so a cancel during the save
            // targets this loader and not one from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    @Override
	public void onDestroy() {
        // While the status is SAVING, the loader is left alone so a save in progress is not marked
        // cancelled. An expander still pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh; otherwise it returns
	 * null. A cancelled load leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
			    // The time is taken before the read, so the age is measured from when loading
			    // began.
			    long now = System.currentTimeMillis();
				loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled - don't overwrite status; failed - ERROR_LOADING
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of 86,400,000 and a file timestamp 1,000 ms before
                    // now, the age is 1,000 and the result is FRESH. A timestamp later than now
                    // gives a negative age and counts as STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, not stale or failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every status change passes through here, so the field and the stored copy read by readStatus
	 * stay matched.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, status);
	}

	/**
	 * The status extra is the current field value, so callers set the status first. The filename
	 * and id are added only when non-null, so receivers must check that they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so once setStatus returns, readStatus in another component
		// sees the new value.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
