/*
 * Runs playlist load, expand and save requests in a background IntentService and reports each
 * outcome through local broadcasts. Callers start it with intents whose actions and extras use the
 * constants below; createLoadIntent builds the load request. onHandleIntent dispatches on the
 * action and delegates file work to loadPlaylist and savePlaylist, which drive
 * Playlist.PlaylistLoader, while expansion uses Playlist.PlaylistExpander. Each stage is written
 * by setStatus to a volatile field and to shared preferences, so the static getStatus helpers can
 * read progress from any context. A static currentPlaylist carries the playlist between requests:
 * load and expand replace it, and expand and save read it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager
        extends IntentService
{
	/**
	 * Preferences file that holds the persisted status under the key "STATUS"; setStatus writes it
	 * and the static getStatus reads it, possibly from another component.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager";

	private static final String ACTION_PREFIX =
			"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.";

	/**
	 * Extras use their own prefix, unlike the actions and broadcasts built from ACTION_PREFIX,
	 * which getActionPrefix exposes for receivers to match.
	 */
	private static final String EXTRA_PREFIX =
			"com.mivorio.app400450.sixty.radio.PlaylistManager.";
	
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Mirrors the last status written to preferences; volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander of the job in flight, kept in fields so the main-thread cancel and
	 * destroy paths can reach a job running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by the load and expand branches before they report
	 * success.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	public Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager()
    {
        super("Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager");
    }

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN; otherwise the stored name is turned back
		// into the enum with valueOf.
		if (sharedPreferences != null  &&  sharedPreferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expansion
		// can end with a save when asked to.
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0; a load
	 * intent without this extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
			new Intent(ACTION_LOAD, null, context,
			Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so the new value
	 * is stored by the time setStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", status);
	}


	private void putStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running in onHandleIntent; the cancel intent is still passed to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		// The loader is left untouched while status is SAVING, so tearing down the service does
		// not mark a save's loader cancelled.
		if (status != PlaylistStatus.SAVING  &&
				loader != null  &&  (loader.isPending()  ||  loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null  &&  (expander.isPending()  ||  expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING through
				// broadcastError.
				if (filename != null  &&  !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any of the three cancellation signals routes to CANCELLED_LOADING, even when
					// a playlist was returned.
					if (!cancelled  &&
							(loader == null  ||  !loader.isCancelled())  &&
							(expander == null  ||  !expander.isCancelled()))
					{
						if (playlist != null)
						{
							// broadcast an Intent to let the activity know the result
							if (playlist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(resultIntent);
							}
						}
						else
						{
							// EXTRA_STATUS carries whatever loadPlaylist left. That is STALE,
							// NOT_FOUND or ERROR_LOADING (also if the loader failed without
							// throwing).
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						// broadcast an Intent to indicate that the load was
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
				// Read once, so this request keeps working on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					
					// Each resource id defaults to 0 when the extra is absent; the four arrays are
					// then passed to addTracks as parallel lists.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the flag follows the extra;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)  &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else
					{
						if (playlistToExpand != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(
										playlistToExpand.id, playlistToExpand.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									// The playlist metadata is copied onto the expander before
									// build, so the expanded playlist keeps author, description,
									// album and image.
									expander.author = playlistToExpand.author;
									expander.description = playlistToExpand.description;
									expander.album = playlistToExpand.album;
									expander.imageUrl = playlistToExpand.imageUrl;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					
					// A cancel arriving during addTracks shows up as expander.isCancelled() and
					// yields CANCELLED_EXPANDING; otherwise a null result counts as
					// ERROR_EXPANDING.
					if (expander == null  ||  !expander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlistToExpand);
							if (expandedPlaylist != null)
							{
								// broadcast an Intent to let the activity know the result
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before the broadcast and
								// before any save.
								currentPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(resultIntent);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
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
				// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
				// in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// The success path returns early, so the trailing ERROR_SAVING lines run only after a
		// failed precondition or an IOException.
		if (playlistToSave != null  && !(filename == null  ||  "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Assigned to the field so onStartCommand and onDestroy can reach this loader during
			// the save.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void broadcastPlaylistSaved(String filename)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(resultIntent);
	}


	/**
	 * EXTRA_STATUS reads the status field at send time, so every caller sets the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast an Intent carrying the current status
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(resultIntent);
	}
	

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
								
				// Taken before load, so time spent loading is not counted in the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled()  &&  !loader.isFailed())
				{
					// playlist loaded ok
					
					if (maxAgeMilliSecs > 0)
					{
						// For example, with maxAge 86400000 and a timestamp 90000000 ms before
						// now, age 90000000 exceeds maxAge, so status becomes STALE and null is
						// returned; a timestamp in the future gives a negative age and is also
						// STALE.
						long age = now - loader.timestamp;
						if (age < 0  ||  age > maxAgeMilliSecs)
						{
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					
					// Reached only when the age check is off or passed; the fresh playlist is also
					// handed to AudioService.
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// hand the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
}
