/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time, and reports results
 * through local broadcasts plus a status value persisted in private SharedPreferences. The intent
 * action picks the job: load reads a file through Playlist.PlaylistLoader, and expand builds a
 * full playlist from the static currentPlaylist plus four string-array resources through
 * Playlist.PlaylistExpander, optionally saving it afterwards. Save writes currentPlaylist to a
 * file. Cancel is handled in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the loader and expander that the worker checks after each job step. Static helpers read
 * the persisted status, so other components can query progress without a service instance.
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

public class Shoutcastradio_1594226534_b5ca5c27c9_PlaylistManager extends IntentService
{
	// Actions for Intents
	private static final String ACTION_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226534_b5ca5c27c9.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), which still fits in an int before widening;
	 * it applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	// Extra keys for Intents and Broadcast intents
	private static final String EXTRA_PREFIX = "com.mivorio.app400450.sixty.radio.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Shared preferences filename
	private static final String PREFS_FILENAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226534_b5ca5c27c9.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it is shared by every service instance and the static getter and setter; it is
	 * replaced after a successful load or expand and is the input to expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a cancel intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Shoutcastradio_1594226534_b5ca5c27c9_PlaylistManager()
	{
		super("Shoutcastradio_1594226534_b5ca5c27c9_PlaylistManager");
	}

	/**
	 * Create an intent to start the service for loading a playlist
	 * @param filename Name of the playlist file
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit class makes the intent target this service; no data URI is needed.
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Shoutcastradio_1594226534_b5ca5c27c9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Load the playlist regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when the load fails, is cancelled, is stale, or the file is
	 * missing. Each case except cancellation sets a status here; for a cancelled load,
	 * onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		// Stored in the field rather than a local so a cancel arriving on the main thread can
		// reach this loader mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Captured before the load starts, so age is measured from the start of the
				// request.
				long currentTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				
				if (loader.isCancelled() || loader.isFailed())
				{
					// Leave the playlist null
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example with a one-day limit: timestamp 1,000 and currentTime 90,000,000
					// gives 89,999,000 > 86,400,000, so STALE. A timestamp later than now gives a
					// negative age and is also treated as STALE.
					long playlistAgeMilliSecs = currentTime - loader.timestamp;
					if (maxAgeMilliSecs > 0 && 
						(playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, not the instance field, and returns UNKNOWN when nothing is
	 * stored yet. setStatus stores only status.name(), so valueOf receives a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other components seed the playlist that later expand and save requests work from.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast,
	 * whose filename may be null. Otherwise the playlist is wrapped in a loader and written out.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Reassigning the field matters to onDestroy, which deliberately leaves this loader
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
			}
			else
			{
				try
				{
					loader.save(this, playlistFilename);
					
					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSavedBroadcast(playlistFilename);
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(playlistFilename, null);
				}
			}
		}
	}
	
	/**
	 * Persists on every change so the static status queries in other components see the same value
	 * the worker uses.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void sendPlaylistSavedBroadcast(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String playlistFilename, String playlistId)
	{
		// Unable to load, expand or save the playlist
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Like the two helpers below, this reads the stored status, so it reflects the last value
	 * written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here because onCreate runs before any onStartCommand or onHandleIntent call that
		// sends broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any download requests if loading/expanding a playlist and the service is being told to quit
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// The loader is cancelled by setting its state directly, while the expander below
				// has its own cancel method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Ignore null intents
		if (intent != null)
		{
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
	
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the one-day default only when the caller did not put the extra.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
					// The cancelled flag covers a cancel from the main thread. The expander field
					// still holds whatever an earlier expand handled by this instance left in it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename, null);
					}
					else
					{
						// The status extra carries whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist == null)
						{
							// Unable to load playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// Send out a broadcast that we have a valid playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// Assigned before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
	
				Playlist playlist = null;
				
				// Read once into a local so a later change to the static field does not affect
				// this expansion.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else
				{
					int fileListResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String playlistFilename = null;
					
					boolean savePlaylist = false;

					String partialPlaylistId = partialPlaylist.id;
					
					// All four ids are read by getStringArray below without a check, so callers
					// must supply valid string-array resources.
					fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving; a null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					if (!("".equals(playlistFilename)))
					{
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, partialPlaylist.id);
					}
					else if (partialPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							String playlistId = partialPlaylist.id;
							String playlistTitle = partialPlaylist.title;
							expander = new Playlist.PlaylistExpander(playlistId, playlistTitle);
							if (expander != null)
							{
								String[] streamUrls = resources.getStringArray(fileListResId);
								String[] streamTitles = resources.getStringArray(titlesResId);
								String[] streamDescriptions = resources.getStringArray(descriptionsResId);
								String[] streamTrackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = partialPlaylist.description;
								expander.author = partialPlaylist.author;
								expander.imageUrl = partialPlaylist.imageUrl;
								expander.album = partialPlaylist.album;
								
								// The four arrays are passed side by side to addTracks, and
								// build() returns the expanded playlist.
								playlist = expander.addTracks(streamUrls, streamTitles, streamDescriptions, streamTrackTypes).build();
							}
						}
					}
					
					// Catches a cancel that arrived while the tracks were being built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, partialPlaylistId);
					}
					else
					{
						if (playlist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, partialPlaylistId);
						}
						else // Else woohoo we expanded a playlist
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the partial playlist, while the broadcast
							// below carries the id of the newly built one.
							AudioService.onPlaylistExpanded(partialPlaylist);
							
							if (playlist != null)
							{
								// Send out a broadcast that we have a valid playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Save the later version of the playlist if that option was specified
							if (savePlaylist)
							{
								// savePlaylist moves the status through SAVING to SAVED or
								// ERROR_SAVING, so EXPANDED is not left as the final status.
								savePlaylist(playlist, playlistFilename);
							}
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The actual do-the-cancel code is in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Ignore null intents
		if (intent != null)
		{
			final String action = intent.getAction();
	
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier job.
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel any download requests if loading or expanding a playlist
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		
		// The super call queues every intent, cancel included, for onHandleIntent, where the
		// cancel action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
