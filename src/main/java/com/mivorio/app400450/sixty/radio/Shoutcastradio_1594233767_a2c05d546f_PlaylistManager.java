/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks read from string-array resources, and saving a playlist. Each step
 * sets a status that is held in a field and also written to private shared preferences, so the
 * static helpers such as isLoading can read it from other components without a running service.
 * Results go out as local broadcasts that carry the status, file name or playlist id. The static
 * currentPlaylist is shared across requests: a successful load or expand replaces it, and expand
 * and save read it. Cancel intents are acted on in onStartCommand, which flags the running loader
 * or expander, because onHandleIntent handles queued requests one at a time.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.app400450.sixty.radio.Playlist.PlaylistExpander;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistLoader;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1594233767_a2c05d546f_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander keep the latest worker objects so the main-thread cancel paths can reach
	 * them; neither is cleared when a request ends.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled = false;
	
	private static final String ACTION_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.app400450.sixty.radio.PlaylistManager.";
	/**
	 * Shared preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233767_a2c05d546f.PlaylistManager";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Static so it outlives a single request; the worker thread replaces it after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Receivers can build broadcast actions from this, e.g. prefix + "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns the age check off, so any stored file is accepted; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String fullPath)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594233767_a2c05d546f_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fullPath);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when the load succeeds and is fresh enough; otherwise returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylistFile(final String fullPath, final long maxAgeMillisecs)
	{
		Playlist ret = null;
		
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before loading so the time spent loading does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, fullPath);
				// If the loader was cancelled, status stays LOADING and null is returned, and the
				// caller reports the cancel. If it failed, status becomes ERROR_LOADING.
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the
					// limit and the result is STALE; a negative age, from a timestamp ahead of
					// now, is also STALE unless maxAge is 0 or less.
					long ageMillisecs = currentTime - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
					{
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist Playlist)
	{
		currentPlaylist = Playlist;
	}
	
	/**
	 * Reads the persisted status so any context can check it; returns UNKNOWN when the key is
	 * absent, and valueOf throws IllegalArgumentException for a stored name that is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus ret;

		ret = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
		{
			ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after setStatus sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING) ||
			   (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING) ||
			   (readStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends the current status field, so callers set the status first; file name and id extras are
	 * added only when not null.
	 */
	private void broadcastError(final String fullPath, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fullPath != null)
		{
			intent.putExtra(EXTRA_FILENAME, fullPath);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String fullPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fullPath);
		broadcastManager.sendBroadcast(intent);
	}


	
	public Shoutcastradio_1594233767_a2c05d546f_PlaylistManager()
	{
		// The name given to super names the worker thread.
		super("Shoutcastradio_1594233767_a2c05d546f_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is left running so an in-progress save is not cut off; in any
		// other state a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) &&
				(loader.isPending() || loader.isRunning()))
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fullPath = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist loadedPlaylist = null;
				// A null or empty path fails at once without touching the loader.
				if ((fullPath == null) || "".equals(fullPath))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fullPath, null);
				}
				else
				{
					loadedPlaylist = loadPlaylistFile(fullPath, maxAgeMillisecs);
					// Any of the three cancel flags wins over the result, even when a playlist was
					// loaded, and currentPlaylist is left unchanged.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fullPath, null);
					}
					else if (loadedPlaylist == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fullPath);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else if (loadedPlaylist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, fullPath);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;
				Playlist origPlaylist;
				Playlist expandedPlaylist;

				// Expansion always starts from currentPlaylist; with none, the request ends as
				// ERROR_EXPANDING with no id.
				origPlaylist = currentPlaylist;
				expandedPlaylist = null;
				if (origPlaylist != null)
				{
					String playlistId = origPlaylist.id;
					// A missing extra leaves 0, which is not a valid resource id, so callers must
					// supply all four ids.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a name other than the empty string; a null name
					// passes this check and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander copies id, title, author, image URL, description and
							// album from the original, then takes tracks from the four parallel
							// arrays.
							expander = new PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = origPlaylist.author;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.description = origPlaylist.description;
								expander.album = origPlaylist.album;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building so a cancel that arrived during expansion drops the
					// result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the original playlist, before currentPlaylist is
							// swapped for the expanded one.
							AudioService.onPlaylistExpanded(origPlaylist);
							if (expandedPlaylist != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding)
							{
								// Saving follows the broadcast, so status moves EXPANDED, then
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveFileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this request runs.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is done in onStartCommand, while other work may still be running
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running; the intent is still passed to super and later reaches the empty
		// branch in onHandleIntent.
		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
						
			if (loader != null)
			{
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A fresh PlaylistLoader wraps the playlist to write it and replaces the loader field; because
	 * status is SAVING, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName)
	{
		// A null playlist or a null or empty name reports ERROR_SAVING, with the name attached
		// only when not null.
		if ((playlist == null) ||
			(saveFileName == null) ||
			"".equals(saveFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, saveFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFileName, null);
				}
			}
		}
	}
}
