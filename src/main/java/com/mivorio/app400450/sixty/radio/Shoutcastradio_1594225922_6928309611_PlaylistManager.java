/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, choosing the job
 * by intent action in onHandleIntent. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, so the static isX helpers can read progress from any context.
 * Results go out as local broadcasts carrying the filename, playlist id or status. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save work from, so a
 * load or setCurrentPlaylist must come first. Cancelling is done in onStartCommand on the main
 * thread, which marks the current loader and expander and stops the service.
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

public class Shoutcastradio_1594225922_6928309611_PlaylistManager extends IntentService
{
	// Variables for receiving intents
	static final String NAMESPACE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager";
	private static final String ACTION_LOAD = NAMESPACE + ".action.LOAD";
	private static final String ACTION_EXPAND = NAMESPACE + ".action.EXPAND";
	private static final String ACTION_SAVE = NAMESPACE + ".action.SAVE";
	private static final String ACTION_CANCEL = NAMESPACE + ".action.CANCEL";
	/**
	 * Preference file that holds only the last status, written by saveStatusPref and read by
	 * loadStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// Variables for broadcasting
	private static final String BROADCAST_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Shared Preferences
	private static final String PREF_STATUS = "STATUS";
	// Current Playlist
	private static Playlist currentPlaylist;
	// For broadcasting results back to registered receivers
	private LocalBroadcastManager broadcaster;
	// loading or expanding state
	private volatile PlaylistStatus status;
	/**
	 * Replaced on each load or save and kept in a field so onDestroy and onStartCommand can mark
	 * it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// cancelled
	private volatile boolean cancelled;
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist (it needs
	 * maxAgeMillis > 0), so any readable file is accepted; without the extra onHandleIntent would
	 * use 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594225922_6928309611_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * The name is given to the worker thread; the UNKNOWN status is set only in memory, and
	 * preferences stay untouched until the first setStatus.
	 */
	public Shoutcastradio_1594225922_6928309611_PlaylistManager()
	{
		super("Shoutcastradio_1594225922_6928309611_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * left at the caller's LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open leaves status at LOADING; a failed one sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					// Example: start 10,000 and timestamp 4,000 give age 6,000, which is stale
					// under a max age of 5,000; a negative age, a timestamp after the start, is
					// also stale.
					final long age = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// Only a fresh playlist is built and passed to AudioService; a stale one
						// is never built.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	public static String getActionPrefix()
	{
		return NAMESPACE + ".";
	}
	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * These helpers read preferences, not the instance field, so they work without a service
	 * instance and show the last committed status even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * The field is what broadcastError and onDestroy read, so callers set the status before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast; on success the early return skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && !(filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					// Fallthrough to default error code
				}
		}
		// Set the error status
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast the error
		broadcastError(filename, null);
	}
	private void saveStatusPref(String pref, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(pref, status.name());
				// commit writes synchronously, so a later loadStatus elsewhere sees this value.
				prefsEditor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status held in the field at call time, so each caller calls setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	@Override
	public void onCreate()
	{
		// The broadcaster is created here, before any intent reaches onHandleIntent, because every
		// broadcast goes through it.
		super.onCreate();
		// Create a broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// Cancel the loader if we get destroyed
		// (except if we've finished loading and are currently saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Cancel the expander if we get destroyed
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Catches the flag set by onStartCommand and the loader or expander marks;
					// because the cancelled flag stays set, every later load on this instance is
					// also reported as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast successful load
						if (playlist != null)
						{
							// Broadcast "Playlist Loaded" intent
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent);
						}
					}
					else
					{
						// Broadcast "Playlist Not Loaded" intent
						final Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING (a
						// cancelled open is reported above).
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding starts from the static current playlist; when it is null the outer
				// else reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id defaults to 0; Resources.getStringArray throws NotFoundException for
					// an id it cannot find, so callers pass all four.
					final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, but a null one passes this test and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while addTracks runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								// The expander takes the source playlist's metadata and then
								// builds the new playlist from the four resource arrays.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check for cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Returning here skips the expanded broadcast and the optional save.
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast successful expand
						if (expandedPlaylist != null)
						{
							// Broadcast success intent
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and saving uses this new playlist.
							currentPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(intent);
						}
						// Save if necessary
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						// Set the error status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast the error
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Set the error status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast the error
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; a null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so it can flag work
		// the worker thread is doing now; the CANCEL intent is still queued, and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// onDestroy, which follows, also cancels any loader that is pending or running and not
			// saving.
			stopSelf();
		}
		// The super call queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
