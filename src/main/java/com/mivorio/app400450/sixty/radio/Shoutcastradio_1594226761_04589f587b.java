/*
 * Runs the radio playlist screen. It shows a list of streams, binds to the audio playback service
 * and to an audio cache service, and mirrors playback in a controls bar with a title, elapsed time
 * and play, pause and stop buttons. The playlist is built directly from resource arrays, or, when
 * it is expandable, comes from a playlist manager service that loads, expands and saves it and
 * reports back through local broadcasts. Broadcasts from the playback service and the manager
 * drive the UI, while taps, options menus and context menus send intents to the services. Bindings
 * and receivers are created in onStart and released in onStop, so every path that uses a service
 * first checks it for null.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Shoutcastradio_1594226761_04589f587b extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static MivorioActivity.ParentActivityChecker themeChecker = new MivorioActivity.ParentActivityChecker();
	/**
	 * Set when the playback service connects and cleared in onDestroy; every use checks for null,
	 * because taps and broadcasts can arrive before binding finishes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * Runs on connect: it stores the service, refreshes the controls bar, resumes the pause blink,
	 * reconciles the service's playlist with this screen's list, and only then fires any pending
	 * autoplay, so playback starts on the reconciled list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder is cast to ServiceBinder and its reference is dereferenced; the null
			// checks below cover the case where the reference yields no service.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// When this list is the one the service holds and playback is paused, the elapsed time
			// starts blinking as it does on a Paused broadcast.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			// Sync lists
			if (playlist != null && audioService != null)
			{
				// Three cases: the service holds no list or an empty one, so it is given this
				// screen's list; it holds the same list, so this screen adopts the service's
				// instance; or it holds some other list, which is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Adopting the service's object means both sides share one current index and
					// player state, and the adapter is repointed so its rows read from that
					// object.
					playlist = servicePlaylist;
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay is allowed only when nothing is playing, or when playback is paused on
				// a different list. For example, if playback is paused on this same list,
				// canAutoPlay is false and the paused track is kept.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track from the launching intent takes precedence over the
				// fresh-launch default of track 0.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					// Both flags are cleared whether or not playback started, so a later reconnect
					// does not replay.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					// The flag is cleared even when canAutoPlay was false, so the fresh-launch
					// autoplay is attempted at most once.
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private PlaylistLoader cacheServiceHandle;
	private boolean audioCacheBound;
	/**
	 * Connects to the cache service. On connect it selects one data file and begins a background
	 * load of this screen's own cache file; on disconnect it drops the flag and the handle.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadInBackground("Shoutcastradio_1594226761_04589f587b_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			audioCacheBound = false;
			cacheServiceHandle = null;
		}
	};
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;
	/**
	 * True when the options menu should keep its refresh item; it is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays describe a list the playlist manager must expand; it selects
	 * between the manager path and the direct resource build.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean autoPlayPending;
	/**
	 * Set when a refresh spinner was requested before the options menu existed, so that
	 * onCreateOptionsMenu can start it once the menu item is available.
	 */
	private boolean progressStartPending;
	/**
	 * Display rotation recorded in onCreate; -1 means it was not read.
	 */
	private int lastRotation = -1;
	private boolean retainingInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;
	private boolean serviceBound = false;
	/**
	 * Set between bindService and onServiceConnected, so that onStart does not bind a second time
	 * while a bind is still in flight.
	 */
	private boolean serviceBindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Toast toast = null;
	int stationId = -1;
	/**
	 * Together with pendingTrackIndex, this holds the sound request that is waiting on a
	 * permission answer or the write-settings screen; -1 means no request is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Track index passed in the launching intent's AutoPlayTrack extra; -1 means none. It is
	 * consumed by whichever of onServiceConnected or refreshPlaylistAdapter first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;

	private int themeColor = -536870913;
	private int tintColor = -536870913;
	private String statusText;

	/**
	 * Each tick flips the elapsed-time view. With blinkVisible starting false, the first tick
	 * hides the view and sets the flag true, the next tick shows it again, and so on, until
	 * stopBlinking forces it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls bar and the list, restores saved state, and starts the playlist
		// either from resources or from the playlist manager. The playlist itself arrives later,
		// through a manager broadcast, on the manager path.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Shoutcastradio_1594226761_04589f587b_activity_title);

		// The controls layout is inflated into the stub; if inflation yields nothing, the stub is
		// hidden so no empty space is left.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Button lookups are cached in fields, and updatePlayPauseButtons repeats the same lazy
		// lookup, so either one can run first.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's own size, which lets RecyclerView skip a relayout of the
		// whole list when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station is resolved once; it supplies the name used in share text when no
		// track text is available.
		if (stationId == -1)
		{
			stationId = StationNames.getDefaultId(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			// These restored values mirror the keys written in onSaveInstanceState. A pending
			// track lookup (GettingTrackInfo) also counts as showing track info, so that the
			// cached playlist is not reused with a maximum age below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			retrievingMetadata = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text into the controls bar before any service broadcast
			// arrives.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first track is wanted only on a fresh launch that did not come from the
		// notification; recreation and notification taps keep the current playback.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// Skipped while the manager is still loading; in that case its broadcast delivers the
		// list.
		if (!Shoutcastradio_1594226761_04589f587b_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226761_04589f587b_track_types, R.array.Shoutcastradio_1594226761_04589f587b_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The default of 0 is kept while track info is shown or being restored; otherwise
				// the saved list may be up to 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) old.
				long maxAgeMillisecs = 0L;
				if (!retrievingMetadata && !restoringTrackInfo)
				{
					maxAgeMillisecs = 24L * (60L * (60L * 1000L));
				}

				loadSavedPlaylist(maxAgeMillisecs);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// the same path, source, repeat and owner settings that expandPlaylist uses, and
				// are shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Shoutcastradio_1594226761_04589f587b" + '/' + "radio_playlist_10";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1594226761_04589f587b_track_files, R.array.Shoutcastradio_1594226761_04589f587b_track_titles, R.array.Shoutcastradio_1594226761_04589f587b_track_descriptions, R.array.Shoutcastradio_1594226761_04589f587b_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, expandability is still computed so
				// that the refresh menu item appears; on recreation the saved values stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226761_04589f587b_track_types, R.array.Shoutcastradio_1594226761_04589f587b_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If the manager is mid-expansion, the spinner is requested now; it starts once the
			// refresh menu item exists.
			if (Shoutcastradio_1594226761_04589f587b_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, container);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means no accent color yet, so the theme's toolbar text color is used until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	public void onStart()
	{
		// Binding and receiver registration happen here and are undone in onStop, so they only
		// live while the screen is visible.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound with the START action and this screen's player type.
		// serviceBindRequested stops a second bind while the first is still pending.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so start and stop stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the bar from the service if it is already bound; otherwise onServiceConnected
		// does this on connect.
		updateNowPlayingUi();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// A primary color of -1 means no swatch color, so the controls keep their background; the
		// accent is applied either way.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	/**
	 * Colors the play, pause and stop icons, the title and the elapsed time with one color: the
	 * toolbar theme's text color when accentColor is -1, otherwise the accent itself.
	 */
	private void applyToolbarTheme(int accentColor)
	{
		if (accentColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			themeColor = accentColor;
		}

		tintColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// tintColor starts as themeColor and is replaced by the theme's tint when a toolbar
			// theme is set.
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onStop()
	{
		// Saves the playlist, cancels the cache sync, unbinds both services, unregisters all
		// receivers and stops blinking. Each step is guarded by its flag or field, so a partial
		// onStart does not cause a failure here.
		super.onStop();

		// An expandable list is handed to the manager to save, unless a save is already running.
		if (playlistExpandable && !Shoutcastradio_1594226761_04589f587b_PlaylistManager.isSaving(this))
		{
			savePlaylistToService();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// serviceBindRequested is reset along with serviceBound, so the next onStart binds
			// again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these cached views forces fresh lookups after restart; updateNowPlayingUi also
		// uses a null trackTitleView as its signal to set the title from the service.
		trackTitleView = null;
		seekBar = null;

		// The time view is forced visible because a blink could have left it hidden.
		blinkTimer.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout container;
		container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, container);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the list's scroll position and the playlist's player state and current track each
		// time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After returning to an expandable list, the manager's recorded status decides the action:
		// an expanded list is expanded again, and a saved one is reloaded if it is at most one day
		// (86,400,000 ms) old.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Shoutcastradio_1594226761_04589f587b_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadSavedPlaylist(24L * (60L * (60L * 1000L)));
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// A pending track info lookup is cancelled so that its callback does not reach a destroyed
		// screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The share item becomes an always-visible icon when shareIconEnabled is set; otherwise it
		// is removed.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareIconEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Without a refresh action, the item is removed and refreshMenuItem is nulled, so
		// start/stopRefreshAnimation only touch progressStartPending.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * URL that last produced a bad page; live streams with this URL skip the network lookup. It is
	 * volatile, so a write from one thread is visible to reads on other threads.
	 */
	volatile String lastBadHtml;

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	
	/**
	 * Item whose info is being fetched; it is set before showDialog(DIALOG_GETTING_INFO) and read
	 * in onPrepareDialog, and it is saved across recreation.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle items leave handled false, so they also reach the superclass; the repeat
		// items count as handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stopping goes through a service intent carrying the service's own stop
					// action, not a direct method call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				// Share text is tried from three sources in order: the service's now-playing text
				// plus a shareable URI; then the playlist's current item; then "listening to" plus
				// the station name when both are empty.
				String nowPlayingText = "";
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += ' ';
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(shareIntent);
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before the list is replaced, so restoreListPosition
				// can put it back when the expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate; the scroll offset is stored only while
		// the track info dialog is up.
		if (gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", retrievingMetadata);

		if (retrievingMetadata && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's list, so another
			// list's playback does not change this bar.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
				// valueOf requires the extra to name a PlaybackState constant exactly; a null or
				// unknown name throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state)
				{
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
						
					case Stopped:
					{
						seekBarReset();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop, the title is blanked unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Preparing:
						// Preparing shows the new title, switches to the pause button, and resets
						// the seek bar and the time to "0:00" before playback begins.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}

				// Rows are redrawn after every state change so that per-row playing indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// POSITION_CHANGED carries the position in SEEK_POSITION; the seek bar is
					// updated only when it has been looked up, but the time text is updated in
					// both branches.
					int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Text that arrives while stopped, when
				// the title is not already no-track, is blanked instead, keeping the cleared title
				// set by the Stopped case.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action))
			{
				// The ERROR action puts the message in the title slot; TRACK_CHANGED falls through
				// with no effect.
				String errorText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Response to playlist manager broadcast events
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist newList;

			String action = intent.getAction();
			if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced; a null service list counts as the
				// same, while a missing service counts as not the same.
				boolean currentIsSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newList = Shoutcastradio_1594226761_04589f587b_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					// The loaded list takes repeat OFF and this screen's shuffle mode.
					// checkForUpdatedPlaylist then carries over the service's current track and
					// state before the adapter shows it.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					checkForUpdatedPlaylist(playlist);
					refreshPlaylistAdapter();
					// After a load, the list is handed back to the manager to save.
					savePlaylistToService();

					// The service switches to the new object only if it had held this list or
					// none, so a different list that is playing is not replaced.
					if (currentIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					
					updateNowPlayingUi();
					
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too-old saved list triggers a fresh expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as for a load, except no save is requested here, because the
				// expand intent already asked the manager to save after expanding.
				boolean currentIsSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newList = Shoutcastradio_1594226761_04589f587b_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					checkForUpdatedPlaylist(playlist);
					refreshPlaylistAdapter();

					if (currentIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
				}
				
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The manager's STATUS extra names a PlaylistStatus; only ERROR_EXPANDING acts,
				// stopping the spinner.
				String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// DIALOG_TRACK_INFO fills the info dialog from the trackInfo fields; DIALOG_GETTING_INFO
		// starts the lookup task whose callback later shows that dialog.
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Runs only while retrievingMetadata is set. Each section's heading, divider and
				// text are shown together when the field has text and hidden together when it is
				// null or empty.
				if (retrievingMetadata && (trackInfoView != null))
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						String titleText = trackInfoTitle;
						if ((titleText == null) || (titleText.length() == 0))
						{
							// An empty or null title falls back to the "no title" string instead
							// of leaving the slot blank.
							titleText = getString(R.string.track_has_no_title);
						}
						title.setText(titleText);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the text has been laid
								// out; scrolling earlier would clamp to the old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			case DIALOG_GETTING_INFO:
				final AudioItem item = gettingTrackItem;
				// With no item to look up, the progress dialog is removed in a posted step, after
				// this prepare call has returned, not from inside it.
				if (item == null)
				{
					Handler handler = this.handler;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
				}
				else if (item.type.isLiveStream())
				{
					// A live stream's URL is fetched by StreamInfoTask unless it matches
					// lastBadHtml. Success and failure both end in showTrackInfo, with null
					// metadata on failure.
					if (isNotLastBad(item.uri))
					{
						gettingTrackItem = item;
						final StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener()
						{
							@Override
							public void onResolved(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code)
							{
								showTrackInfo(item, null);
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// The shared empty metadata object is compared by identity in
						// showTrackInfo and treated like no metadata, so only the item's own title
						// and description appear.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackItem = item;
					final TrackInfoCallback listener = new Shoutcastradio_1594226761_04589f587b_TrackInfoLoadedCallback(this, item);

					// For an asset, the playlist folder is prefixed to the file name, e.g. folder
					// "music" and uri "a.mp3" open "music/a.mp3"; with a null or empty folder, the
					// name is used alone.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String filename = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							String assetName = ((folderName == null) || "".equals(folderName)) ? filename : (folderName + '/' + filename);
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						// Other items are looked up by URI with UrlInfoTask, reporting through the
						// same callback as assets.
						UrlInfoTask task = new UrlInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
				
				break;
		}
	}
	
	private void savePlaylistState()
	{
		// Stores the first fully visible row, or 0 when none is fully visible, in this screen's
		// own preferences; restoreListPosition reads the same key back.
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null)
				{
					edit.putInt(PREFERENCE_LIST_INDEX, index);
					if (playlist != null)
					{
						// The player state is stored by enum name, and the current track as the
						// playlist's index.
						edit.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
						edit.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	private void savePlaylistToService()
	{
		// The list reaches the manager through its static current playlist, set before the service
		// starts; the intent carries only the action and the file name.
		Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594226761_04589f587b_PlaylistManager.class);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226761_04589f587b_playlist.json");
		Shoutcastradio_1594226761_04589f587b_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		Intent intent;

		// Builds a bare playlist carrying only path, source, modes and owner. The manager fills it
		// from the four resource array IDs, then saves it to the same JSON file that load and save
		// use.
		intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594226761_04589f587b_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Shoutcastradio_1594226761_04589f587b" + '/' + "radio_playlist_10";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Shoutcastradio_1594226761_04589f587b_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594226761_04589f587b_track_files);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594226761_04589f587b_track_titles);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594226761_04589f587b_track_descriptions);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594226761_04589f587b_track_types);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226761_04589f587b_playlist.json");
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}
	
	private void loadSavedPlaylist(long maxAgeMSecs)
	{
		Intent intent;
		intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594226761_04589f587b_PlaylistManager.class);
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226761_04589f587b_playlist.json");
		// The manager receives the maximum age in MAX_AGE_MILLISECS; load and save name the same
		// JSON file, so a load finds what the last save wrote.
		intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
		startService(intent);
	}

	private void checkForUpdatedPlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service and, when the service's list differs from this screen's
		// but is the same list as newPlaylist, moves newPlaylist's current index to the service's
		// current track.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or does not point at its current item, the item
					// is searched in the new list by identity first, then by URI; with no current
					// item, the index becomes -1.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index not found is not applied, which leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list, so rows show playing
				// or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}
	
	private void refreshPlaylistAdapter()
	{
		// The first call creates the adapter with this screen as its click and context-menu
		// listener; later calls only swap the playlist into it.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594226761_04589f587b));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// The saved scroll position is applied after every swap, so a reload keeps the user's
		// place.
		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			// Same autoplay rules as onServiceConnected. The explicit track is tried first; then
			// the fresh-launch track 0. With neither pending, the method returns early, so the
			// flag reset below runs only after an autoplay attempt.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay fires only if the service is stopped, or is paused on some other
				// playlist. Playback already running or paused on this list is never restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Repeat and shuffle choices go to this named shared file, apart from the per-screen
		// preferences that hold the scroll position.
		return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", MODE_PRIVATE);
	}

	private static final String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
	private static final String PREFERENCE_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	private static Playlist.RepeatMode RepeatMode_OFF()
	{
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// New or reloaded playlists take their shuffle mode from here; the value it yields is
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// With nothing saved, the list scrolls to row 0.
			int lastIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		// Sets the current index even when no service is bound, so a later play tap starts from
		// this row.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			// The item comes from the adapter; with no item or no service, nothing is sent.
			item = (AudioItem)adapter.getItem(position);
		}
		if ((item == null) || (audioService == null))
		{
			return;
		}
		
		// The service is given this list and the player type before the PLAY intent, so
		// TRACK_INDEX is read against this list.
		audioService.setPlaylist(playlist);
		audioService.playerType = AUDIO_PLAYER_TYPE;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached title view makes updateNowPlayingUi fetch the title from the service
		// again.
		trackTitleView = null;
		// If not bound, the same play intent is used to bind, and onServiceConnected then
		// refreshes the bar.
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateNowPlayingUi();
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both sides exist and the service's list is the same list as this
		// screen's; most UI updates depend on this.
		return ((audioService != null) && (playlist != null)) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String filename)
	{
		// Requires a bound cache service, a non-empty file name, and an existing file at the path
		// the service gives for that name.
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0) && new File(audioCacheService.getFilePath(filename)).exists();
	}

	// True when the URL is not the one that last returned a bad page
	private boolean isNotLastBad(String url)
	{
		// A null URL counts as bad, so it is never looked up.
		return (url != null) && !url.equals(lastBadHtml);
	}
	
	/**
	 * Reconciles the cache service's per-track records with the playlist and playback in the
	 * background, returning whether anything changed so the list can redraw. The loops check
	 * isCancelled each pass, so cancelling in onStop ends the work early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Both cache flags are read once per run, so a settings change mid-run takes
				// effect on the next run.
				boolean cacheEnabledFlag = CacheSettings.isCacheEnabled();
				boolean queueEnabledFlag = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another list, currentItem is the empty item, so no
					// track here counts as current.
					boolean currentIsSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = currentIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); ++trackIndex)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
						{
							continue;
						}
						
						String url = item.uri;
						boolean itemIsCurrent = item.matches(currentItem);
						
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A pinned record stays pinned only while caching is on and its file
							// exists; otherwise it is unpinned.
							if (cacheItem.pinned)
							{
								if (!(cacheEnabledFlag && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemPinned(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabledFlag && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemPinned(url, true);
								}
								else
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued tracks start downloading only with auto-download on, and only
							// when the item is downloadable and not a live stream.
							if (queueEnabledFlag && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadIfAbsent(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!currentIsSame || !itemIsCurrent))
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track is marked STREAMING or PLAYING by how the service is
						// playing, or PAUSED; a stopped service leaves its record as is.
						if (currentIsSame && itemIsCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								activity.audioCacheService.setItemState(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no playback service, only the pin and download records are reconciled;
					// play states are left untouched.
					int count = activity.playlist.size();
					changed = false;
					for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); ++trackIndex)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
						{
							continue;
						}
						
						String url = item.uri;
						
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned)
							{
								if (!(cacheEnabledFlag && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemPinned(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabledFlag && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemPinned(url, true);
								}
								else
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result);
			// A cancelled run or one with no changes leaves the list alone; otherwise every row is
			// redrawn.
			if (isCancelled() || !changed)
			{
				return;
			}

			if (activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		Shoutcastradio_1594226761_04589f587b activity;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item ID is the track position and its group ID names the action, which is
		// how onContextItemSelected finds both. For example, sharing row 5 adds an entry with
		// group 4 and ID 5.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled)
			{
				// The ringtone entry also requires telephony, checked by hasTelephony.
				if (hasTelephony())
				{
					menu.add(TRACK_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationMenuEnabled)
			{
				menu.add(TRACK_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled)
			{
				menu.add(TRACK_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled)
			{
				menu.add(TRACK_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void setTimeText(String text)
	{
		// The time view is looked up once and cached; the field also serves stopBlinking and the
		// blink timer.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void seekBarReset()
	{
		// Resets the seek bar, when present, to 0 and the time to "0:00", as on a Stopped
		// broadcast.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void stopBlinking()
	{
		// Acts only once currentTimeView has been looked up, then forces the view visible so a
		// blink does not leave it hidden.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing flag counts only when the service is playing this list; exactly one of play
		// and pause is then shown.
		playing = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service while it plays this list; otherwise they
				// only move the list's own current index and redraw the rows.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL, each with a toast.
				Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own
				// toast text.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : RepeatMode_OFF();
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is saved across recreation and compared with the no-track text by the
		// receiver.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private void updateNowPlayingUi()
	{
		// Does nothing unless the service is playing this list. The title is set only when the
		// cached view was cleared, so broadcast titles are not overwritten on every refresh.
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 from the service displays "0:00".
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// While playing, progressUpdater is scheduled one second ahead and keeps
						// rescheduling itself.
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void startRefreshAnimation()
	{
		// If the refresh item does not exist yet, progressStartPending is set so that
		// onCreateOptionsMenu starts the spinner later.
		boolean needAction = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			needAction = false;
		}
		progressStartPending = needAction;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Clearing the action view restores the refresh icon; the pending flag is also
			// dropped, so a later menu build does not restart the spinner.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
	{
		// Repeat mode is applied to the service, this list and the shared preferences; commit
		// writes it synchronously, and the toast appears only for non-empty text.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if ((status != null) && (status.length() > 0))
		{
			showToast(status);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
	{
		// Both list objects are updated because the service may hold a different instance than
		// this screen does.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(PREFERENCE_SHUFFLE_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		
		if ((status != null) && (status.length() > 0))
		{
			showToast(status);
		}
	}
	
	private static String getAnalyticsEventName()
	{
		// Evaluates to "radio" + '_' + "event" = "radio_event".
		String eventName = "Radio";
		return eventName.toLowerCase() + '_' + "event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1594226761_04589f587b_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screens are read from a resource array of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track position given to menu.add; -1 is treated as no track.
		int trackIndex = item.getItemId();
		boolean handled = true;
		if (trackIndex != CONTEXT_MENU_ITEM_INVALID)
		{
			switch (item.getGroupId())
			{
				case TRACK_MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						// Ringtone, notification and alarm entries need write-settings access
						// first; without it, the settings screen is offered, and onActivityResult
						// resumes the request.
						if (canWriteSettings())
						{
							setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
					}
					break;
					
				case TRACK_MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
					}
					break;
					
				case TRACK_MENU_GROUP_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSoundWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
						}
					}
					break;
					
				case TRACK_MENU_GROUP_SHARE:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								// Share text for a row falls back to "listening to" plus the
								// station name when the built text is empty.
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
					
				case TRACK_MENU_GROUP_INFO:
					if (playlist != null)
					{
						AudioItem contextItem = playlist.getItem(trackIndex);
						if (contextItem != null)
						{
							// The item is stored before showDialog, because onPrepareDialog reads
							// it to start the lookup.
							gettingTrackItem = contextItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
					
				case CACHE_MENU_GROUP_DOWNLOAD_NOW:
					if (playlist != null)
					{
						AudioItem contextItem = playlist.getItem(trackIndex);
						if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream())
						{
							// Separate request codes from IdGenerator keep the playlist-load and
							// play PendingIntents from replacing each other. The play intent,
							// fired once the download is done, names the track, list, manager
							// prefix and title.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = contextItem.title;
							Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594226761_04589f587b_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
							}
							Intent loadIntent = Shoutcastradio_1594226761_04589f587b_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1594226761_04589f587b_playlist.json");
							playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlayIntent != null)
							{
								// With the cache service bound, the download is started directly;
								// otherwise the same request is sent as a DOWNLOAD intent to the
								// cache service.
								if (audioCacheService != null)
								{
									audioCacheService.download(contextItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", contextItem.uri);
									downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
					
				case CACHE_MENU_GROUP_QUEUE:
					if (playlist != null)
					{
						AudioItem contextItem = playlist.getItem(trackIndex);
						if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Queuing reuses downloadIfAbsent, or a DOWNLOAD intent with
								// AUTOPLAY false when the cache service is unbound.
								audioCacheService.downloadIfAbsent(contextItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", contextItem.uri);
								downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
					
				case CACHE_MENU_GROUP_CANCEL:
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem contextItem = playlist.getItem(trackIndex);
						if (contextItem != null)
						{
							audioCacheService.cancelDownload(contextItem.uri);
						}
					}
					break;
					
				case CACHE_MENU_GROUP_PLAY:
				case CACHE_MENU_GROUP_RESUME:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
					
				// These commands apply only to playing, not buffering or ringing etc.
				case CACHE_MENU_GROUP_PAUSE:
				{
					// Pause and stop act only when the row is the current track of the list the
					// service holds.
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
					
				case CACHE_MENU_GROUP_STOP:
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case CACHE_MENU_GROUP_REWIND:
					if ((audioService != null) && (playlist != null))
					{
						boolean changed = false;
						// Rewinding the current track resets the service's playback and the cached
						// progress; for any other track only the cached progress is reset to 0,
						// and that requires the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setAutoResume(false);
							audioService.resetPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case CACHE_MENU_GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem contextItem = playlist.getItem(trackIndex);
						if (contextItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(contextItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", contextItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
					
				default:
					handled = false;
					break;
			}
		}
		else
		{
			handled = false;
		}
		
		// Unhandled groups and the invalid ID go to the superclass.
		return handled ? true : super.onContextItemSelected(item);
	}

	private static final int CONTEXT_MENU_ITEM_INVALID = -1;

	/**
	 * Sent with play intents and assigned to the service's playerType each time this screen hands
	 * it a playlist.
	 */
	private static final int AUDIO_PLAYER_TYPE = 3;

	/**
	 * IDs passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Context menu group IDs; onContextItemSelected selects the action by group.
	 */
	private static final int TRACK_MENU_GROUP_RINGTONE = 1;
	private static final int TRACK_MENU_GROUP_NOTIFICATION = 2;
	private static final int TRACK_MENU_GROUP_ALARM = 3;
	private static final int TRACK_MENU_GROUP_SHARE = 4;
	private static final int TRACK_MENU_GROUP_INFO = 6;
	private static final int CACHE_MENU_GROUP_DOWNLOAD_NOW = 11;
	private static final int CACHE_MENU_GROUP_QUEUE = 12;
	private static final int CACHE_MENU_GROUP_CANCEL = 13;
	private static final int CACHE_MENU_GROUP_PLAY = 14;
	private static final int CACHE_MENU_GROUP_RESUME = 15;
	private static final int CACHE_MENU_GROUP_PAUSE = 16;
	private static final int CACHE_MENU_GROUP_STOP = 17;
	private static final int CACHE_MENU_GROUP_REWIND = 18;
	private static final int CACHE_MENU_GROUP_DELETE = 19;
	/**
	 * Request code that onActivityResult matches for the write-settings screen.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * Permission request codes, also stored as pendingSoundType; they differ from the SOUND_TYPE
	 * values, e.g. the alarm is request 3 but sound type 4.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refreshes the seek bar and the time from the service's position and reposts itself every
	 * 1000 ms while playing; when playback stops, the chain ends after one more update.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						// Position -1 shows "0:00".
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each granted request code maps to its sound type: 1 → ringtone 1, 2 → notification 2, 3
		// → alarm 4. A denial or an empty result starts nothing.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSoundService(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				}
				break;
			}
			
			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSoundService(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;
			}
			
			case PERMISSION_REQUEST_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSoundService(pendingTrackIndex, SOUND_TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The pending request is cleared after any result, including codes passed to the
		// superclass.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag on OK or cancel keeps the dialog from being
							// refilled and reshown after recreation.
							retrievingMetadata = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							retrievingMetadata = false;
						}
					})
					.create();
				return dialog;
				
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup task, so its callback
						// does not open the info dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				dialog = progressDialog;
				return dialog;
		}
		
		return super.onCreateDialog(id);
	}

	private View trackInfoView;
	int trackInfoScrollY;
	boolean retrievingMetadata;
	
	/**
	 * Called by the lookup callbacks. It clears the task and item at once, then on the main thread
	 * swaps the progress dialog for the info dialog filled from the item and the metadata.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					String titleText;
					String detailsText = "";
					if ((metadata == null) || (metadata == TrackMetadata.empty()))
					{
						titleText = item.title;
					}
					else
					{
						String separator = System.getProperty("line.separator");
						// A non-empty song title is added below the item title after a blank line,
						// e.g. "Station" + separator + separator + "Song".
						titleText = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
						// A status of 0 means offline. Any other value means online.
						boolean online = metadata.status != 0;
						detailsText =
							(online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ separator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								separator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					trackInfoTitle = titleText;
					trackInfoShoutcast = detailsText;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections;
					// the stream details go in the Shoutcast section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					retrievingMetadata = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	private void showToast(String text)
	{
		// One Toast is created lazily and reused, with its text updated, so successive messages
		// use the same toast; null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by the which argument;
		// dismissing with back goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 there is no per-app write-settings permission, so access is assumed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	
	private void requestWriteSettingsPermission(int ringtoneType, final int pendingSoundIndex)
	{
		// The request is remembered first so that onActivityResult can retry it after the settings
		// screen closes.
		pendingSoundType = ringtoneType;
		pendingTrackIndex = pendingSoundIndex;
		showPermissionRationale(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The settings screen opens for this app's package; RC_WRITE_SETTINGS
							// routes the return to onActivityResult.
							intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
							startActivityForResult(intent, RC_WRITE_SETTINGS);
							break;
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	private void setAsSoundWithPermission(int ringtoneType, int pendingSoundIndex)
	{
		pendingSoundType = ringtoneType;
		pendingTrackIndex = pendingSoundIndex;
		// External storage write permission is still needed after settings access. If it is
		// missing, a rationale or a direct request is shown, and the request code doubles as the
		// sound request, which onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Shoutcastradio_1594226761_04589f587b.this,
										new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingSoundType);
									break;
								default:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			return;
		}
		
		// With permission granted, the request maps straight to its sound type and the pending
		// fields are cleared.
		switch (ringtoneType)
		{
			case PERMISSION_REQUEST_RINGTONE:
				startSetSoundService(pendingSoundIndex, SOUND_TYPE_RINGTONE);
				break;
				
			case PERMISSION_REQUEST_NOTIFICATION:
				startSetSoundService(pendingSoundIndex, SOUND_TYPE_NOTIFICATION);
				break;
				
			case PERMISSION_REQUEST_ALARM:
				startSetSoundService(pendingSoundIndex, SOUND_TYPE_ALARM);
				break;
		}
		
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case RC_WRITE_SETTINGS:
				// Access granted in settings retries the stored request; without it, the request
				// is dropped.
				if (canWriteSettings())
				{
					if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
					{
						setAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				}
				else
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void startSetSoundService(int position, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, valid index with an item, not a
		// live stream, and telephony present for a ringtone; only then is the service started with
		// the item, folder and type.
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == SOUND_TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Takes SOUND_TYPE values; any other value, such as request code 3, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int typeResId = 0;
		
		switch (ringtoneType)
		{
			case SOUND_TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
				
			case SOUND_TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
				
			case SOUND_TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(typeResId);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		boolean hasTelephony = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return hasTelephony;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Builds "title (album, artist, year)", keeping only the non-empty parts, then adds a
		// shareable URI. For example title "Song", album "A" and year "1999" give "Song (A,
		// 1999)", wrapped in the listening-to string.
		String title = "";
		String album = "";
		String artist = "";
		String year = "";
		
		if (audioItem != null)
		{
			title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				album = audioItem.album;
				artist = audioItem.artist;
				year = audioItem.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (audioItem.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
			}
			else
			{
				// Without a title, the item's URI is used, or an empty string when the URI is null
				// or empty.
				title = audioItem.uri;
				if ((title != null) && (title.length() > 0))
				{
					title = audioItem.uri;
				}
				else
				{
					title = "";
				}
			}
		}
		
		return getString(R.string.listening_to, title);
	}
}
