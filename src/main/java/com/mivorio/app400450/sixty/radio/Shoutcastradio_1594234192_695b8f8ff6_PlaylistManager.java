/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, writing each
 * phase as a PlaylistStatus into a private SharedPreferences file so other components can poll it
 * through the static readStatus, isLoading, isExpanding and isBusy helpers. Results go out as
 * local broadcasts whose action is getActionPrefix() plus a suffix. A loaded or expanded playlist
 * is kept in one static field, and EXPAND and SAVE work on that field, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the loader or expander that the worker thread is using.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the cancel
	 * state of these objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so any later intent handled
	 * by the same instance also sees it.
	 */
	private volatile boolean canceled;
	/**
	 * Mirrors the last value that setStatus persisted; broadcastError and the NOT_LOADED broadcast
	 * read it to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager()
	{
		super("Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running the loader field holds the writer that savePlaylist created, so
		// it is cancelled only for other statuses; the expander is cancelled regardless of status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((this.expander != null) && (this.expander.isPending() || expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// even while a LOAD or EXPAND is still running on the worker; the CANCEL intent is still
		// passed on and later reaches onHandleIntent, which ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				this.canceled = true;

				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				
				// stopSelf() without a start id asks the service to stop regardless of any intents
				// still queued.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Matched with equals in onStartCommand and onHandleIntent; an intent with any other action is
	 * ignored.
	 */
	private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.action.CANCEL";
	
	// Appended to the action prefix
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/**
	 * Receivers must register for the combined string, for example getActionPrefix() followed by
	 * broadcast.ERROR.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions, so senders and receivers must use
	 * these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return (intent);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds a stale file or finds no file.
	 * Cancelled loads leave the status as the caller set it; failed loads set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Keeping the loader in the field lets onStartCommand cancel it while load() is still
		// reading.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is read before load() so that the time spent loading is not counted in
				// the file's age.
				long currentTime = System.currentTimeMillis();

				this.loader.load(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.isFailed()) 
				{
					// Check if the loaded file is up-to-date.
					long ageMillis = currentTime - this.loader.timestamp;
					// With maxAgeMillis one day (86,400,000) and a file stamped two hours earlier,
					// ageMillis is 7,200,000 and the file counts as FRESH; a timestamp later than
					// currentTime gives a negative age and counts as STALE.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						this.setStatus(PlaylistStatus.STALE);
				}
				else if (this.loader.isFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
				// A missing file gets its own NOT_FOUND status, which the caller reports through
				// the NOT_LOADED broadcast rather than the error broadcast.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}

	private static String getSharedPreferencesName()
	{
		return ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager");
	}
		
	/**
	 * Static, so any ContextWrapper can read the status without a service instance; valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = context.getSharedPreferences(Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	
		return (playlistStatus);
	}

	public static String getActionPrefix()
	{
		return ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.");
	}
	
	/**
	 * Shared across service instances and callers; it is written on the worker thread by LOAD and
	 * EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * EXPANDING counts as loading here, whereas isBusy covers SAVING and EXPANDING but not
	 * LOADING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		
		return ((playlistStatus == PlaylistStatus.LOADING) || ((playlistStatus == PlaylistStatus.EXPANDING)));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		
		return ((playlistStatus == PlaylistStatus.SAVING) || ((playlistStatus == PlaylistStatus.EXPANDING)));
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so a component that polls readStatus sees the new status
		// before it receives the broadcast that follows it.
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences(Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status before calling this, so the extra names the reason for the
		// error.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused to wrap the playlist for writing; onDestroy leaves it
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;

			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				this.broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		// Reached on bad input or after an IOException from save().
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	// Note that this method is run in a worker thread.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so an empty name shows
				// LOADING briefly, then ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancel wins over a returned
					// playlist; a cancelled expander left over from an earlier EXPAND also leads
					// here.
					if (this.canceled
					|| ((this.loader != null) && this.loader.isCancelled())
					|| ((this.expander != null) && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast so that receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist left, usually STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the static playlist, so one must already be loaded or set.
				Playlist currentPlaylist = Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = currentPlaylist.id;
					
					// The four resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so the sender must supply all of them.
					int filesRef = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRef = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRef = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesRef = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.canceled) 
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// Keeping the expander in the field lets a CANCEL stop it during
							// addTracks and build.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesRef);
								String[] titles = res.getStringArray(titlesRef);
								String[] descriptions = res.getStringArray(descriptionsRef);
								String[] trackTypes = res.getStringArray(typesRef);
								
								this.expander.author = currentPlaylist.author;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								this.expander.description = currentPlaylist.description;
								this.expander.album = currentPlaylist.album;
								
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build, so a cancel during expansion wins even if a playlist
					// was produced.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// The local currentPlaylist still refers to the playlist from before
						// expansion, so that is the one AudioService receives.
						AudioService.onPlaylistExpanded(currentPlaylist);
					
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so EXPAND or SAVE requests that come later work on it.
							Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and turns a null current playlist into
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets a caller supply the playlist that EXPAND and SAVE use without going through a LOAD.
		currentPlaylist = playlist;
	}
}
