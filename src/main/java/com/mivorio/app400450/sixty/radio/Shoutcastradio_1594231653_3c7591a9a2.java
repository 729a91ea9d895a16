/*
 * Runs one radio screen that lists a playlist in a RecyclerView and steers playback by sending
 * intents to a bound AudioService, then mirrors the service's state through local broadcasts.
 * onCreate either builds the playlist directly from resource arrays or asks the playlist manager
 * service to load or expand it; PlaylistManagerReceiver takes the result, hands it to the audio
 * service and refreshes the adapter. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so both sides stay
 * paired across the lifecycle. Track details come from background tasks started in
 * onPrepareDialog, whose callbacks return through showTrackInfoDialog. Setting a ringtone runs
 * from the context menu through a write-settings check and a storage permission request to
 * SetRingtoneService, with pendingRequestCode and pendingTypeIndex carrying the choice across
 * those asynchronous steps.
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

/**
 * Acts as its own click listener for the play, pause and stop buttons, and as the row click and
 * row context menu listener passed to each PlaylistAdapter it creates. Every play request it sends
 * marks the service with player type 3.
 */
public class Shoutcastradio_1594231653_3c7591a9a2 extends MivorioActivity 
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ParentActivityChecker themeHelper = new MivorioActivity.ParentActivityChecker();
	/**
	 * Holds the last swatch color taken from the toolbar; it is only overwritten when a real color
	 * (not -1) arrives.
	 */
	private int toolbarColor;
	
	/**
	 * Return activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Besides feeding analytics, this is also called after play actions with its result
		// discarded.
		return getString(R.string.Shoutcastradio_1594231653_3c7591a9a2_activity_title);
	}
	
	/**
	 * Return activity type, used in other analytics tracking calls.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Return an array containing the parent activity classes (names).
	 * @return An array containing the names of the parent classes of the activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Return a flag indicating whether the activity handles the window color customization or default handling should be used.
	 * @return Return true if the activity handles the window color customization itself.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Return a flag indicating if the current activity uses a parent, when back is pressed.
	 * @return Return true if the activity uses a parent, false otherwise.
	 */
	@Override
	protected boolean isParentReachable() {
		// Back navigation reaches a parent only when the shared checker reports this activity
		// reachable under the "material" key.
		return themeHelper.isReachable(this, "material");
	}
	
	/**
	 * Test detail activity status.
	 * @return True if this is a detail (as opposed to top-level) activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
        /**
         * Return a flag indicating if the activity has an enabled toolbar/action bar.
         * @return Return true if the current activity has a toolbar.
         */
        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        /**
	 * Toolbar/action bar color change notification.
	 * @param extractedColor The extracted background color, or -1.
	 * @param extractedColorAlt The color applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int extractedColor, int extractedColorAlt) {
		// -1 means no color could be extracted, so the control bar keeps its current background;
		// the control tint is still applied below, and if the alternate color is also -1
		// applyColorTheme falls back to the toolbar theme's text color.
		if(extractedColor != -1) {
			this.toolbarColor = extractedColor;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			// The lookup is null-checked because no view may be found under this id, and then
			// there is nothing to recolor.
			if(music_controls != null) {
				music_controls.setBackgroundColor(toolbarColor);
			}			
		}
		applyColorTheme(extractedColorAlt);
	}
	
	/**
	 * Listener for set ringtone service events.
	 */
        public class SetRingtoneReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions registered for this receiver in onStart arrive here; neither one
                // changes any state of this activity.
                final String action = intent.getAction();
                if(!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
                }
            }

        }
        /**
         * Created and registered in onStart and unregistered and set back to null in onStop, so it
         * only listens while the activity is started.
         */
        private SetRingtoneReceiver setRingtoneReceiver;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Returning from the system write-settings screen: the permission is read again with
            // canWriteSettings instead of being taken from resultCode.
            if(requestCode == REQUEST_WRITE_SETTINGS_ACCESS) {
                if(canWriteSettings()) {
                    // Both pending values are -1 when the request was dropped in the meantime;
                    // otherwise the saved request code and row position resume the ringtone flow
                    // where requestWriteSettingsAccess left it.
                    if(pendingRequestCode != -1 && pendingTypeIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTypeIndex);
                    }
                }
                else {
                    // Access still refused, so the stored request is discarded and a later
                    // permission result cannot act on a stale row.
                    this.pendingRequestCode = -1;
                    this.pendingTypeIndex = -1;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        
        @Override
        public void onBackPressed() {
		super.onBackPressed();
        }
        
	@Override
	public void onClick(View v) {
		// A null view can carry no id, so it is ignored rather than dereferenced.
		if(v == null) {
			return;
		}
		int id = v.getId();
		if(id == R.id.play) {
			// Playback actions need the bound service to build the intent; before
			// onServiceConnected the tap does nothing.
			if(this.audioService == null) {
				return;
			}
                        // The activity's playlist is pushed into the service first, so the play
                        // action starts from this list and not from whatever the service held
                        // before.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
			Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// The start index is the playlist's current index, or 0 when there is no playlist; the
			// same player type is set on the service field and sent as an extra.
			i.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
			i.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
			startService(i);        	
			// Both calls' results are discarded, so they have no visible effect here.
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if(id == R.id.pause) {
			if(this.audioService == null) {
				return;
			}
			Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	        startService(i);        	
		}
		else if(id == R.id.stop) {
			if(this.audioService == null) {
				return;
			}
			Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	        startService(i);        	
		}
		else if(id == R.id.prev) {
			// When the service is playing this list, the service itself moves back a track;
			// otherwise only the local cursor moves and the list is redrawn to show the new
			// current row, without starting any playback.
			if(this.isPlayingCurrentPlaylist()) {
				Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
	            startService(i);        				
			}
			else if(this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			// Same split as the previous button: the service advances when it owns this list,
			// otherwise the local cursor advances with reason MANUAL and the list is redrawn.
			if(this.isPlayingCurrentPlaylist()) {
				Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
	            startService(i);        				
			}
			else if(this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Toggle based on the current mode: from the playlist when present, else from
			// getPlaylistMode, which yields SEQUENTIAL. So SEQUENTIAL becomes SHUFFLE and any
			// other mode becomes SEQUENTIAL, each with its own toast.
			if(((this.playlist != null) ? this.playlist.shuffleMode : this.getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// The cycle is OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode, or
			// from repeatModeDefault(), which returns OFF, without a playlist.
			Playlist.RepeatMode mode = (this.playlist != null) ? this.playlist.repeatMode : repeatModeDefault();
			switch(mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}	
	}

	/**
	 * Lower-cases a fixed string, so the result is always "radio_event".
	 */
	private static String getEventName() {
		String actionName = "Radio";
		return actionName.toLowerCase() + "_event";
	}
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
		
            // Fetched here because onStart, which always runs after onCreate, registers all three
            // receivers on this manager.
            this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
            setToolbarTitle(R.string.Shoutcastradio_1594231653_3c7591a9a2_activity_title);
		
            // set resource for control view now that we're done inflating it
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            // The stub is swapped for the radio control layout; the layout must be set before
            // inflate, and the null check covers a layout where no stub is found under this id.
            if(stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead
                // of taking the stub's id.
                stub.setInflatedId(-1);
                View inflated = stub.inflate();
                if(inflated == null) {
                    stub.setVisibility(View.GONE);				
                }
            }
            
            //Grab a reference to the playButton 
            if(playButton == null) playButton = (ImageButton) findViewById(R.id.play); 
            //Use this activity as the playButton click listener 
            if(playButton != null) playButton.setOnClickListener(this); 

            //Grab a reference to the pauseButton 
            if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause); 
            //Use this activity as the pauseButton click listener 
            if(pauseButton != null) pauseButton.setOnClickListener(this);
   
            //Grab a reference to the stopButton 
            if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop); 
            //Use this activity as the stopButton click listener 
            if(stopButton != null) stopButton.setOnClickListener(this);
		
            // Setup list
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            // A fixed size lets the RecyclerView skip re-measuring itself when the adapter
            // contents change.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager lm = new LinearLayoutManager(this);
            // Kept in a field because saveListState and restoreListIndex read and set the scroll
            // position through it.
            this.layoutManager = lm;
            recyclerView.setLayoutManager(lm);
            
            //if accent color is not set read it from resources
            if(this.accentColor == -1) {
                // accentColor starts at -1; once replaced here it is later passed to
                // StationNames.getName to build the fallback share text.
                this.accentColor = StationNames.getDefaultId(this);
            }
			
            // Restore state
            boolean showingInfo;
            // The keys read here mirror those written in onSaveInstanceState; showingInfo also
            // turns true when a track-info fetch was in progress, which changes the refresh age
            // chosen below.
            if(savedInstanceState != null) {
                showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                this.showingTrackInfo = showingInfo;
                this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
                // Non-null only while a track-info fetch was pending; the restored managed
                // progress dialog then runs onPrepareDialog again, which starts a new fetch for
                // this item.
                this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if(this.gettingTrackInfo != null) {
                    showingInfo = true;
                }
                this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                this.statusText = savedInstanceState.getString("StatusText");
                // The saved status line is shown again right away so the title does not flash
                // empty until the service reconnects.
                if(this.statusText != null) {
                    this.setTrackTitleText(this.statusText);
                }
                // true means a refresh animation was wanted before the menu existed;
                // onCreateOptionsMenu starts it once the item is there.
                this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            else {
                showingInfo = false;
            }
			
            // Autoplay is allowed only on a first creation, never on a recreation with saved
            // state.
            boolean autoplay = savedInstanceState == null;
			
            Intent startIntent = getIntent();
            if(startIntent != null) {
                // -1 means no specific track was requested by the launching intent.
                this.autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
                boolean fromNotification = startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
                // Example: a fresh launch from the notification gives false, a plain fresh launch
                // gives true, and any recreation gives false.
                autoplay = !fromNotification && savedInstanceState == null;
            }
            this.shouldAutoPlay = autoplay;
                        
            // When the manager is not already loading, the playlist is either loaded through the
            // manager (expandable lists) or built right here from resources.
            if(!Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.isLoading(this)) {
                //Not loading a playlist                
                this.playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Shoutcastradio_1594231653_3c7591a9a2_track_types, 
                        R.array.Shoutcastradio_1594231653_3c7591a9a2_track_files
                );
                if(this.playlistExpandable) {
                    this.needRefresh = true;
                    //One day max age, unless track info is being shown
                    long refreshIfOlderThan = (!this.showingTrackInfo && !showingInfo) ? (24 * 60 * 60 * 1000) : 0;
                    loadPlaylist(refreshIfOlderThan);
                }
                else {
                    // Builds the fixed playlist from the four parallel resource arrays (files,
                    // titles, descriptions, types), starting sequential or in the current shuffle
                    // mode with repeat off, and tagged with this class as owner.
                    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                    builder.path = "Shoutcastradio_1594231653_3c7591a9a2/radio_playlist_23";
                    Playlist.PlaylistExpander tracksBuilder = builder
                        .fromResources(this, 
                            R.array.Shoutcastradio_1594231653_3c7591a9a2_track_files, 
                            R.array.Shoutcastradio_1594231653_3c7591a9a2_track_titles,
                            R.array.Shoutcastradio_1594231653_3c7591a9a2_track_descriptions, 
                            R.array.Shoutcastradio_1594231653_3c7591a9a2_track_types
                        );
                    tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                    tracksBuilder.shuffleMode = this.getPlaylistMode();
                    tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                    tracksBuilder.ownerClassName = getClass().getName();
                    this.playlist = tracksBuilder.build();
                    
                    // At this point the service is not bound yet (binding starts in onStart), so
                    // refreshAdapter only fills the list; autoplay then happens in
                    // onServiceConnected.
                    refreshAdapter();
                }
            }
            else {
                // A load is already running; its result will reach PlaylistManagerReceiver once
                // onStart registers it.
                if(savedInstanceState == null) {
                    //Activity created, playlist loaded: check expandability
                    this.playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Shoutcastradio_1594231653_3c7591a9a2_track_types, 
                        R.array.Shoutcastradio_1594231653_3c7591a9a2_track_files
                    );
                    // The refresh menu item is offered only for expandable playlists.
                    this.needRefresh = this.playlistExpandable;
                }					
                //playlist still expanding
                if(Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.isExpanding(this)) {
                    // If the menu does not exist yet this only records the request, and
                    // onCreateOptionsMenu starts the animation later.
                    startRefreshAnimation();
                }
            }
			
            // Hardware volume keys then adjust the music stream while this screen is in front.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
			
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if(display != null) {
                this.screenRotation = display.getRotation();
            }
			
            // -1 makes applyColorTheme take the toolbar theme's text color for the controls.
            applyColorTheme(-1);
	}
	
        @Override
        protected Dialog onCreateDialog(int id) {
            Dialog dialog;
            LayoutInflater inflater;
            android.support.v7.app.AlertDialog builder;
            // Managed dialogs: each id is created once and reused until removeDialog, while
            // onPrepareDialog runs on every showDialog to fill it.
            switch(id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Clearing the flag keeps a later saved state from marking the dialog
                            // as open once it is dismissed.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
				
                    })
                    .create();
                dialog = builder;
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while metadata is fetched; the fetch itself is
                // started from onPrepareDialog, not here.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the pending item and removes the
                        // dialog, so the next showDialog creates it afresh and onPrepareDialog
                        // starts a new fetch.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
            }
            return dialog;
	}
	
        @Override
        public boolean onCreateOptionsMenu(android.view.Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.radio_list_options_menu, menu);
		
            // showShareAction starts true and nothing in this class changes it.
            if(showShareAction) {
                MenuItem miShare = menu.findItem(R.id.share);
                if(miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if(miShare != null) {
                        miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        miShare.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }					
            }
            else {
                menu.removeItem(R.id.share);
            }
		
            // The refresh item is only kept for expandable playlists; the stored reference lets
            // startRefreshAnimation and stopRefreshAnimation swap its action view.
            if(this.needRefresh) {
                this.refreshMenuItem = menu.findItem(R.id.refresh);
                // A refresh requested before the menu existed (refreshing true) is started now
                // that the item exists.
                if(this.refreshing) {
                    startRefreshAnimation();
                }
            }
            else {
                // Clearing the reference makes a later startRefreshAnimation only record the
                // request instead of touching a removed item.
                this.refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
    		
            return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Fill adapters for delayed ads.
	 */
        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            // The content ad slot is filled again once delayed ads become available.
            AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
        
        @Override
        public void onDestroy() {
            // The running fetch is cancelled so it stops before handing a result to this destroyed
            // instance; gettingTrackInfo was already written to saved state, so a recreated
            // activity can restart it.
            if(this.trackInfoTask != null) {
                this.trackInfoTask.cancel(true);
                this.trackInfoTask = null;
            }
            this.gettingTrackInfo = null;
            this.audioService = null;
            super.onDestroy();
        }
        
        /**
         * Set to true when the activity is retained across a configuration change and reset in
         * onPause.
         */
        private boolean configChanging;

	@Override
	public void onPause() {
		super.onPause();		
            // Each pause stores the list scroll position and the playlist's player state so
            // restoreListIndex can scroll back later.
            saveListState();
            this.configChanging = false;
	}
        
        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);
            switch(id) {
            case DIALOG_TRACK_INFO:
                // Fills the details dialog from the trackInfo* fields; each of the five sections
                // is shown only when its text is non-null and non-empty, and otherwise its
                // heading, separator line and text are all hidden.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // An empty or missing title shows the "no title" string instead of a blank
                        // line.
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSep = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0){
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistSep != null) artistSep.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistSep != null) artistSep.setVisibility(View.GONE);
                        if(artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSep = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0){
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumSep != null) albumSep.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumSep != null) albumSep.setVisibility(View.GONE);
                        if(albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSep = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearSep != null) yearSep.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearSep != null) yearSep.setVisibility(View.GONE);
                        if(yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastSep = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutCastHeading != null) shoutCastHeading.setVisibility(View.VISIBLE);
                        if(shoutCastSep != null) shoutCastSep.setVisibility(View.VISIBLE);
                        if(shoutCastText != null) {
                            shoutCastText.setText(this.trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutCastHeading != null) shoutCastHeading.setVisibility(View.GONE);
                        if(shoutCastSep != null) shoutCastSep.setVisibility(View.GONE);
                        if(shoutCastText != null) shoutCastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSep = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0){
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionSep != null) descriptionSep.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has been laid out
                            // and the text has its height; trackInfoScrollY is 0 for a new dialog
                            // and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });					
                            }
                        }
                    }
                    else {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionSep != null) descriptionSep.setVisibility(View.GONE);
                        if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses how to fetch metadata: live streams use StreamInfoTask, bundled assets
                // use AssetInfoTask on an asset file descriptor, and any other item uses
                // UrlInfoTask on its uri.
                if(this.gettingTrackInfo != null) {
                    final AudioItem audioItem = this.gettingTrackInfo;
                    if(audioItem.type.isLiveStream()) {
                        // isDifferentHtml is false when the uri is null or matches the last
                        // failing stream, and then the dialog opens at once with empty metadata
                        // instead of asking the server again.
                        if(isDifferentHtml(audioItem.uri)) {
                            this.gettingTrackInfo = audioItem;
                            StreamInfoTask.ResolveListener callbacks = 
                                new StreamInfoTask.ResolveListener() {
						
                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 keep the url in lastBadHtml, so it is not asked again.
                                    if(code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    // After any error the dialog still opens, only without stream
                                    // metadata.
                                    showTrackInfoDialog(audioItem, TrackMetadata.empty());
                                }
						
                                @Override
                                public void onResolved(TrackMetadata trackInfo) {
                                    showTrackInfoDialog(audioItem, trackInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callbacks);
                            this.trackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                        else {
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.gettingTrackInfo = audioItem;
                        TrackInfoCallback callbacks = new Shoutcastradio_1594231653_3c7591a9a2_TrackInfoLoadedCallback(this, audioItem);
                        if(audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            this.trackInfoTask = task;
                            try {
                                String track = audioItem.uri;
                                // Assets live under the playlist folder when it has one; for
                                // example folder "radio" and track "a.mp3" open "radio/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String fileName;
                                if(folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + track;
                                }
                                else {
                                    fileName = track;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which leads to the catch below.
                                AssetFileDescriptor trackFd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] {trackFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The failed fetch is forgotten, so a saved state will not try to
                                // restart it.
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                if(this.handler != null) {
                                    // Posted so the dialog swap happens after this prepare call
                                    // has returned.
                                    this.handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                                        }

                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask task = new UrlInfoTask(callbacks);
                            this.trackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else if(this.handler != null) {
                    // Nothing left to fetch (for example the item was cleared), so the progress
                    // dialog removes itself on the next message loop pass rather than while it is
                    // being prepared.
                    this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
                break;
            }
        }
	
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            return super.onPrepareOptionsMenu(menu);
        }
	
        /**
         * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 in setRingtoneFromItem; 50
         * marks the return from the write-settings screen.
         */
        private static final int REQUEST_WRITE_STORAGE_AUDIO = 1;
        private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
        private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
        private static final int REQUEST_WRITE_SETTINGS_ACCESS = 50;

        /**
         * The two pending values carry the request code and the list row position across the
         * permission dialogs; -1 in either means nothing is pending.
         */
        private int pendingRequestCode = -1;
        private int pendingTypeIndex = -1;
	
        @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_WRITE_STORAGE_AUDIO:
			// An empty grantResults, as after an interrupted request, counts as a denial, and a
			// denial does nothing except clear the pending values below.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTypeIndex, 1);
			}
			break;
		case REQUEST_WRITE_STORAGE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTypeIndex, 2);
			}
			break;
		case REQUEST_WRITE_STORAGE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTypeIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including those handed to super, so a stale row cannot
		// be reused later.
		this.pendingRequestCode = -1;
		this.pendingTypeIndex = -1;
	}

	@Override
        protected void onRestart() {
            super.onRestart();
            // Only expandable playlists are re-checked on restart: EXPANDED triggers a fresh
            // expansion, SAVED reloads with a one-day maximum age, and any other status leaves
            // things as they are.
            if(this.playlistExpandable) {
                AdHelper.reset();
                PlaylistStatus status = Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.getStatus(this);
                if(status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                }
                else if(status == PlaylistStatus.SAVED) {
                    //Expanded, but not reloaded yet.
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the next teardown as a configuration change; onPause resets the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);			
            // Stored only while a fetch is pending; onCreate treats its presence as the track-info
            // dialog being open.
            if(this.gettingTrackInfo != null) {
                outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
            }
            // This key must match the one onCreate reads back.
            outState.putString("LastBad7Html", this.lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
            // The scroll offset is read only while the details dialog is open, so otherwise the
            // restore falls back to 0.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", this.trackInfoTitle);
            outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
            outState.putString("TrackInfoArtist", this.trackInfoArtist);
            outState.putString("TrackInfoYear", this.trackInfoYear);
            outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
            outState.putString("TrackInfoDescription", this.trackInfoDescription);
            outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
            outState.putBoolean("NeedRefreshAction", this.needRefresh);
            outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
            outState.putString("StatusText", this.statusText);
        }

        @Override
        public void onStart() {
            super.onStart();
		
            // The player type preference is read again on every start.
            this.playerMode = PodcastPreferences.getPlayerType(this);
		
            //Bind to service
            if(!this.audioServiceBound && !this.bindRequested) {
                this.bindRequested = true;
                Intent startIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (!this.audioCacheBound) {
                bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
            }
		
		//Set up broadcast receivers
		if(this.audioServiceReceiver == null) {
                    // Registered on the local broadcast manager, so only broadcasts sent inside
                    // this process reach the receiver; the null check keeps a second onStart from
                    // registering twice.
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    this.audioServiceReceiver = new AudioServiceReceiver();
                    if(audioServiceReceiver != null)
                        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}
		
		//Set up ringtone receiver
		if(this.setRingtoneReceiver == null) {
                    // Listens for the ringtone result actions; it is nulled and unregistered in
                    // onStop like the other receivers.
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    this.setRingtoneReceiver = new SetRingtoneReceiver();
                    if(this.setRingtoneReceiver != null) 
                        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
		}
		
		//Set up playlist loader receiver
		if(this.playlistManagerReceiver == null) {
                    // Manager broadcasts for loaded, not loaded, saved, expanded and error are all
                    // routed to PlaylistManagerReceiver.
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.ERROR");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    this.playlistManagerReceiver = new PlaylistManagerReceiver();
                    if(playlistManagerReceiver != null) 
                        localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
		}
		
		// Does nothing until the service is connected; onServiceConnected calls it again once the
		// service is there.
		updateNowPlaying();
	}
	
        @Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on each stop unless the manager is already saving one.
		if(this.playlistExpandable && !Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.isSaving(this)) {
                    savePlaylist();
                }

                if(this.cacheSyncTask != null) {
                    this.cacheSyncTask.cancel(true);
                    this.cacheSyncTask = null;
                }
		
                // Unbinding clears bindRequested as well, so the next onStart binds again.
                if(this.audioServiceBound) {
                    unbindService(audioServiceConnection);
                    this.audioServiceBound = false;
                    this.bindRequested = false;
                }
                if (this.audioCacheBound) {
                    unbindService(this.audioCacheConnection);
                    this.audioCacheBound = false;
                }
		
                // Each receiver is unregistered and set to null, letting onStart create and
                // register a new one.
                if(this.audioServiceReceiver != null) {
                    this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
                    this.audioServiceReceiver = null;
                }
                if(this.setRingtoneReceiver != null) {
                    this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
                    this.setRingtoneReceiver = null;
                }
                if(this.playlistManagerReceiver != null) {
                    this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
                    this.playlistManagerReceiver = null;
                }

                // Dropping these view references makes updateNowPlaying look the title view up
                // again and refetch the now-playing text after the next start.
                this.trackTitle = null;
                this.seekBar = null;
                // Stopping the blinker could leave the time hidden mid-blink, so it is made
                // visible again.
                this.timeBlinker.stop();
                if(this.timeCurrent != null) {
                    this.timeCurrent.setVisibility(View.VISIBLE);
                }
		
                // Also clears refreshing, so no pending animation survives the stop.
                stopRefreshAnimation();
	}
	
        @Override
	protected void onUserLeaveHint() {
	}
	
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	private boolean audioCacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private View trackInfoView;	
	/**
	 * Package-private so the dialog listeners and showTrackInfoDialog can set it; true while the
	 * details dialog is open.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch is pending; cleared when results arrive, on cancel and on
	 * destroy.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Holds the last live-stream url whose lookup failed with code -3 or -1; volatile so a value
	 * written on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * These three start false and share starts true, and nothing in this class changes them, so
	 * the row context menu offers track info and share only.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	int accentColor = -1;
	/**
	 * Non-null only while the menu holds a refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * true means a refresh animation was requested while no menu item existed to show it.
	 */
	private boolean refreshing;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept.
	 */
	private boolean needRefresh;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * One-shot autoplay flags: consumed by refreshAdapter or onServiceConnected and then reset.
	 */
	private boolean shouldAutoPlay;
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private Playlist playlist;
	private PlaylistLoader trackInfoDialogTask;
	private SeekBar seekBar;
	private TextView trackTitle;
	private TextView timeCurrent;
	private ImageButton playButton, pauseButton, stopButton;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Shoutcastradio_1594231653_3c7591a9a2.CacheSyncTask cacheSyncTask;
	private int controlColor = -536870913;
	private int controlColorAlt = -536870913;
	private boolean timeVisible = false;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	
	@Override
    public final void onItemClick(int position) {
		//Play item
		if(position < 0) {
			return;
		}
		playTrack(position);			
		getEventName();
		getActivityTitleForAnalytics();
	}
    
	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis; the
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594231653_3c7591a9a2_playlist.json");
		loadIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Builds an empty template with the same path, source and modes as the fixed playlist, hands
	 * it to the manager and asks it to expand it from the resource arrays and save the result;
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the animation again.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Shoutcastradio_1594231653_3c7591a9a2/radio_playlist_23";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The template is set before the intent is sent, so it is already in place when the
		// manager handles EXPAND.
		Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594231653_3c7591a9a2_track_files);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594231653_3c7591a9a2_track_titles);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594231653_3c7591a9a2_track_descriptions);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594231653_3c7591a9a2_track_types);
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594231653_3c7591a9a2_playlist.json");
		expandIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594231653_3c7591a9a2_playlist.json");
		// The current playlist is handed over before SAVE is sent, as in expandPlaylist.
		Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);        	
	}

	private void refreshAdapter() {
		if(this.recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, keeping the
		// RecyclerView's adapter instance.
		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_shoutcastradio_1594231653_3c7591a9a2));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Scroll position comes back from the preferences written by saveListState.
		restoreListIndex();
		// Autoplay only runs once both the playlist and the service are available, which is why
		// onServiceConnected repeats the same rule.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). Example: service paused on this same playlist gives no autoplay,
				// while service paused on another playlist starts the requested track.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(this.autoPlayTrack);
				}
				// The requested track is consumed even when playback was not started, so it never
				// replays later.
				this.autoPlayTrack = -1;
			}
			else {
				if(!this.shouldAutoPlay) {
					return;
				}
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			this.shouldAutoPlay = false;
		}
	}

	/**
	 * The playlist cursor moves even when the service is missing, so the list highlight changes in
	 * any case; playback starts only when the adapter has an item at this position and the service
	 * is set.
	 */
	private void playTrack(int position) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			// Turning off auto resume tells the service this start came from an explicit choice.
			this.audioService.setAutoResume(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the reference makes updateNowPlaying fetch the new now-playing text.
			this.trackTitle = null;
			// If the service reference exists but the binding was lost, the play intent is used to
			// bind again and updating the display is left to onServiceConnected.
			if(!this.audioServiceBound) {
				this.bindRequested = true;
				bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Each entry uses the action as group id and the row position as item id;
		// onContextItemSelected reads both back.
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GroupIds.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries also need a device with a cellular phone.
			if(ringtoneAllowed && hasCellularPhone()) {
				contextMenu.add(GroupIds.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				contextMenu.add(GroupIds.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				contextMenu.add(GroupIds.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				contextMenu.add(GroupIds.SHARE, position, 0, R.string.audio_context_menu_share);
			}
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int position = menuItem.getItemId();
		// -1 is no row position, so the item belongs to some other menu.
		if(position == -1) return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		if(groupId == GroupIds.TRACK_INFO) {
			if(this.playlist != null) {
				AudioItem item = this.playlist.getItem(position);
				if(item != null) {
					// Storing the item before showDialog is required: onPrepareDialog reads it to
					// start the fetch.
					this.gettingTrackInfo = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);	
				}
			}
			return true;
		}
		Intent intent;
		Intent cacheIntent;
		switch(groupId) {
		case GroupIds.RINGTONE:
			// Each sound type first needs write-settings access; without it
			// requestWriteSettingsAccess asks the user, and onActivityResult resumes with the
			// stored code and row.
			if(ringtoneAllowed) {
				if(canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_WRITE_STORAGE_AUDIO, position);
				}
				else {
					requestWriteSettingsAccess(REQUEST_WRITE_STORAGE_AUDIO, position);
				}
			}
			break;
		case GroupIds.NOTIFICATION:
			if(notificationAllowed) {
				if(canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
				}
				else {
					requestWriteSettingsAccess(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
				}
			}
			break;
		case GroupIds.ALARM:
			if(alarmAllowed) {
				if(canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_WRITE_STORAGE_ALARM, position);
				}
				else {
					requestWriteSettingsAccess(REQUEST_WRITE_STORAGE_ALARM, position);
				}
			}
			break;
		case GroupIds.SHARE:
			if(shareAllowed) {
				intent = null;
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if(audioItem != null) {
						// The share text comes from buildListeningText, with the station name as
						// fallback.
						String text = buildListeningText(audioItem);
						if(text.length() == 0) {
                                                    text = getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(intent != null) {
					startActivity(intent);
				}
			}
			break;
		case GroupIds.PODCAST_PLAY:
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				// Only downloadable items that are not live streams are fetched; the service
				// PendingIntent lets the cache service start playback of this row after the
				// download.
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
					if(playlist != null) {
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
					}
					// A PendingIntent for the manager's load intent travels with the play request
					// under PLAYLIST_LOAD_INTENT.
					Intent loadIntent = Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.createLoadIntent(this,
							"Shoutcastradio_1594231653_3c7591a9a2_playlist.json");
					playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					// Each PendingIntent gets its own request code from IdGenerator.next().
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(service != null) {
						// With the cache service bound, the download is requested directly;
						// otherwise it is started through a DOWNLOAD intent with the same autoplay
						// intent.
						if(this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true, service);
						}
						else {
							cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", service);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case GroupIds.PODCAST_CACHE:
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Same routing as above without autoplay: a DOWNLOAD intent when unbound, or
					// downloadIfAbsent on the bound service.
					if(this.audioCacheService == null) {
						cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
						startService(cacheIntent);        	
					}
					else {
						this.audioCacheService.downloadIfAbsent(audioItem.uri);
					}
				}
			}
			break;
		case GroupIds.PODCAST_UNPIN:
			// Unpinning needs the bound cache service; otherwise the choice is ignored.
			if(this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if(audioItem != null) {
					this.audioCacheService.setItemPinned(audioItem.uri, false);
				}
			}
			break;
		case GroupIds.PODCAST_TITLE:
		case GroupIds.PODCAST_DESCRIPTION:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case GroupIds.PODCAST_PAUSE:
			if(this.audioService != null && this.playlist != null) {
				// Pause and stop act only when the service is playing this list and the chosen row
				// is its current track.
				if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) { 
        				this.audioService.playerType = 3;
        				this.audioService.setAutoResume(false);
        				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        				startService(intent);        	
				}
			}
			break;
		case GroupIds.PODCAST_STOP:
			if(this.audioService != null && this.playlist != null) {
				if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) { 
        				this.audioService.playerType = 3;
        				this.audioService.setAutoResume(false);
        				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        				startService(intent);        	
				}
			}
			break;
		case GroupIds.PODCAST_REMOVE:
			// Resets the stored playback progress to 0; for the row that is playing, playback is
			// stopped first, and the list is redrawn only when something changed.
			boolean refresh = false;
			if(this.audioService != null && this.playlist != null) {
				if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) { 
        			this.audioService.playerType = 3;
        			this.audioService.setAutoResume(false);
					this.audioService.stopPlayback();
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);							
                    }
                    refresh = true;
				}
				else if(this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);							
					refresh = true;
				}
				if(refresh) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				}
			}
			break;
		case GroupIds.PODCAST_DELETE:
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if(audioItem != null) {
					// Deletion goes through a DELETE intent when the cache service is not bound,
					// or directly to the bound service.
					if(this.audioCacheService == null) {
						cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);        	
					}
					else {
						this.audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
    	
    /**
     * Builds "title (artist, album, year)" from the parts present. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)"; a shareable uri is appended after a
     * space; with no title the uri alone is used.
     */
    private String buildListeningText(AudioItem audioItem) {	    	
    	String text = "";
    	if(audioItem != null) {
    		String title = audioItem.title;
    		if(title != null && title.length() > 0) {
    			String artist = audioItem.artist;
    			String album = audioItem.album;
    			String year = audioItem.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if(hasArtist || hasAlbum || hasYear) {
    				text = title + " (";
    				if(hasArtist) {
    					text += artist;
    					if(hasAlbum) {
    						text += ", " + album;
    					}
    					if(hasYear) {
    						text += ", " + year;
    					}
    				}
    				else {
    					if(hasAlbum) {
    						text += album;
    						if(hasYear) {
        						text += ", " + year;
        					}
    					}
    					else if(hasYear) {
    						text += year;
    					}
    				}
    				text += ")";
    			}
    			else {
    				text = title;
    			}
    			if(audioItem.hasShareableUri()) {
    				if(text.length() > 0) {
    					text += " ";
    				}
    				text += audioItem.uri;
    			}
    		}
    		else {
    			String url = audioItem.uri;
    			if(url != null && url.length() > 0) {
    				text = audioItem.uri;
    			}
    		}
    	}
    	// The result is always wrapped in the listening_to format string, so a null item formats
    	// an empty text.
    	text = getString(R.string.listening_to, text);
    	return text;
    }

	private void setTrackInfo(AudioItem audioItem, TrackMetadata trackInfo) {
		String info;
		// Compared by reference with TrackMetadata.empty(); with metadata the title becomes the
		// item title, a blank line and the song title, followed by status, listener counts and
		// bitrate.
		if(trackInfo != null && trackInfo != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator"); 
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? audioItem.title + lineSep + lineSep + trackInfo.getSongTitle() : audioItem.title;
			String liveStatus;
			// Any non-zero status counts as online.
			if(trackInfo.status != 0) {
				liveStatus = getString(R.string.metadata_status_online);
			}
			else {
				liveStatus = getString(R.string.metadata_status_offline);
			}		
			info = liveStatus + lineSep; 
			info += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;
			info += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep;
			info += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep;
			info += getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			info = "";
		}
		trackInfoShoutcast = info;
		// Artist, album and year are cleared on every call, so only title, stream details and
		// description can appear in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackInfo) {
		// Task fields are cleared at once so a saved state cannot restart this finished fetch.
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					// The steps are ordered: the progress dialog goes first, the fields are
					// filled, and showingTrackInfo is set before showDialog so onPrepareDialog
					// fills the new dialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(audioItem.uri);
				}

			});
		}
	}

	/**
	 * Example: with lastBadHtml equal to uri X, asking for X returns false and another uri Y
	 * returns true; a null uri returns false.
	 */
	private boolean isDifferentHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean isHandled = false;
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            Intent intent;
            switch(item.getItemId()) {
            // There is no jump to a current track here; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
		break;
            case R.id.share:
                String text = "";
    		// Prefers the service's now-playing text unless it is the no_track placeholder, adding
    		// the current item's uri when it can be shared; without a current track the playlist's
    		// current item is used.
    		if(this.audioService != null && this.audioService.hasCurrentTrack()) {
    			String title = this.audioService.getNowPlayingText();
    			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    				text = getString(R.string.listening_to, title);
    			}
    			AudioItem nowPlaying = this.audioService.getCurrentItem();
    			if(nowPlaying != null && nowPlaying.hasShareableUri()) {
    				if(text.length() > 0) {
   						text += 	" ";
   					}
    				text += nowPlaying.uri;
    			}
    		}
    		else {
    			if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        			AudioItem audioItem = this.playlist.getCurrentItem();
        			text = buildListeningText(audioItem);
    			}
    		}
    		if(text.length() == 0) {
    			text = getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
    		}
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    		startActivity(shareIntent);
    		isHandled = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);        	
                }
                isHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
                saveListState();
    		expandPlaylist();
    		getEventName();
    		getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // These two leave isHandled false, so the item is also passed on to super.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    		setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
        		setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
    			// Repeat changes are applied and marked handled only when a playlist exists.
    			if(playlist != null) {
    				setRepeatMode(repeatMode, null);
                    isHandled = true;
    			}
    			break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
    			if(playlist != null) {
    				setRepeatMode(repeatMode, null);
                    isHandled = true;
    			}
    			break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    			if(playlist != null) {
    				setRepeatMode(repeatMode, null);
                    isHandled = true;
    			}
    			break;
            }
            return isHandled || super.onOptionsItemSelected(item);
        }

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids name the context action, while the item id carries the row position.
	 */
	interface GroupIds {
		public static final int RINGTONE = 1; 
		public static final int NOTIFICATION = 2;
		public static final int ALARM = 3;
		public static final int SHARE = 4;
		public static final int TRACK_INFO = 6;
		
		public static final int PODCAST_PLAY = 11;
		public static final int PODCAST_CACHE = 12;
		public static final int PODCAST_UNPIN = 13;
		public static final int PODCAST_TITLE = 14;
		public static final int PODCAST_DESCRIPTION = 15;
		public static final int PODCAST_PAUSE = 16;
		public static final int PODCAST_STOP = 17;
		public static final int PODCAST_REMOVE = 18;
		public static final int PODCAST_DELETE = 19;
	}
	
	/**
	 * Extras read from the launching intent in onCreate.
	 */
	public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	
	/**
	 * Preference file and keys used to persist the repeat and shuffle modes by enum name.
	 */
	private static final String PREFERENCE_AUDIO = "com.mivorio.app400450.sixty.radio.AudioActivity";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE"; 
        
	/**
	 * Stores the pending request before asking; OK opens the system write-settings screen for this
	 * package with code 50, and cancel, the negative button or back clears the pending values.
	 */
	private void requestWriteSettingsAccess(int requestCodeRingtone, int typeIndex) {
		this.pendingRequestCode = requestCodeRingtone;
		this.pendingTypeIndex = typeIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), /* msg */ 
		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent newIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					newIntent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
					startActivityForResult(newIntent, REQUEST_WRITE_SETTINGS_ACCESS);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTypeIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTypeIndex = -1;
			}
			
		});
	}
	
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog d;
		// One listener serves both buttons, and callers tell them apart by the which argument.
		d = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create();
		d.show();
	}
	
	private boolean canWriteSettings() {
		// From API 23 the write-settings permission is granted at runtime; older releases are
		// treated as always allowed.
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Applies the mode to the service and to the local playlist, then persists its name with
	 * commit, which writes synchronously; a toast appears only when a message is given, and the
	 * menu path passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    	if(this.audioService != null) {
    		this.audioService.setRepeatMode(repeatMode);
    	}
    	if(this.playlist != null) {
    		this.playlist.repeatMode = repeatMode;
    	}
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local playlist and also on the service's playlist object, which may be
	 * a different playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    	if(this.playlist != null) {
    		this.playlist.shuffleMode = shuffleMode;
    	}
    	Playlist currentPlaylist;
    	if(this.audioService != null) {
    		currentPlaylist = this.audioService.getPlaylist();
    	}
    	else {
    		currentPlaylist = null;
    	}
    	if(currentPlaylist != null) {
    		currentPlaylist.shuffleMode = shuffleMode;
    	}
    	SharedPreferences prefs = getAudioPreferences();
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
    			editor.commit();
    		}
    	}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
                        if(this.toast == null) {
				// One Toast is reused, so quick repeated toggles replace the text instead of
				// queueing messages.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
                            this.toast.setText(message);
                            this.toast.show();
			}
		}
	}
        
        private Toast toast = null;

	/**
	 * Hands the given playlist to the service after reconciling the current track. When the
	 * service's playlist differs in content but is the same list, its index is kept if it still
	 * points at the service's current item; otherwise the item is searched in the given playlist
	 * by object, then by uri. Example: service index 2 while the current item sits at 5 gives 5. A
	 * different list returns without any handover.
	 */
	private void syncPlaylistToService(Playlist playlist) {
		if(this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.matches(this.playlist)) {
					if(!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = playlist.indexOf(currentItem);
							if(index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if(playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the list can show what the service is doing.
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}
	
        public class PlaylistManagerReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
        		final String action = intent.getAction();
        		if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        			//Playlist loaded
                    boolean newPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = repeatModeDefault();
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    
        			Playlist currentPlaylist = Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.getCurrentPlaylist();
        			if(currentPlaylist != null) { 
                    playlist = currentPlaylist;
                    // Repeat returns to OFF on every load, and shuffle follows getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    // refreshAdapter may also start autoplay now that a playlist exists.
                    refreshAdapter();
                    savePlaylist();
                            if(newPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                            //Update now playing (track title) from service
                            updateNowPlaying();
           	                // A paused service on this list makes the time readout blink.
           	                if(audioService != null && isPlayingCurrentPlaylist()
           	                        && audioService.getState() == AudioService.PlaybackState.Paused) {
           	                    startTimeBlinker();
           	                }
        				}
        		}
        		else if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        			//Expand playlist
        			expandPlaylist();
        		}
        		else if("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same handling as a load, except the playlist is not saved here, because
                        // the expand request already asked the manager to save.
                        boolean newPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = repeatModeDefault();
                        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    
        			Playlist currentPlaylist = Shoutcastradio_1594231653_3c7591a9a2_PlaylistManager.getCurrentPlaylist();
        			if(currentPlaylist != null) { 
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                            if(newPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
        				}
        			// The animation stops even when no playlist came back.
        			stopRefreshAnimation();
        		}
        		else if(!"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        				&& "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594231653_3c7591a9a2.PlaylistManager.broadcast.ERROR".equals(action)) {
        			// The status must name a PlaylistStatus constant; valueOf throws
        			// IllegalArgumentException for any other text. Only ERROR_EXPANDING has an
        			// effect.
        			String statusString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
        			if(statusString != null) {
        				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        				switch(status) {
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
	
	private void applyColorTheme(int color) {
            // With -1 the toolbar theme's text color is used when that theme attribute resolves;
            // otherwise controlColor keeps its previous value.
            if(color == -1) {
                int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if(toolbarTheme != 0) {
                    color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                    this.controlColor = color;
                }
            }
            else {
                this.controlColor = color;
            }
            this.controlColorAlt = this.controlColor;
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                // The alternate color is a tint derived from the toolbar theme; the views below
                // are tinted with controlColor.
                this.controlColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
            }

            // Setup controls
            ImageView play = (ImageView) this.findViewById(R.id.play);
            if(play != null) {
                play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView pause = (ImageView) this.findViewById(R.id.pause);
            if(pause != null) {
                pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
            if(trackTitle != null) {
                trackTitle.setTextColor(controlColor);						
            }
            TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
            if(timeCurrent != null) {
                timeCurrent.setTextColor(controlColor);
            }
            ImageView stop = (ImageView) this.findViewById(R.id.stop);
            if(stop != null) {
                stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
	}
	
        private void setRingtoneFromItem(int position, int ringtoneType) {
            // Checks run in order: storage mounted, playlist present, valid row, not a live
            // stream, and type 1 needs a cellular phone; each failure shows its own toast.
            if(isExternalStorageMounted()) {
                Playlist playlist = this.playlist;
                if(playlist != null) {
                    AudioItem audioItem = playlist.isValidIndex(position) ?
                            playlist.getItem(position) : null;
                    if(audioItem != null) {
                        if(audioItem.type.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        }
                        else if(!hasCellularPhone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService gets the item, the playlist folder and the type;
                            // its result comes back as a local broadcast.
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            startIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(startIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }		
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;//if we can't access the service we should show the menu option
		} else {
			// Devices without telephony report PHONE_TYPE_NONE.
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
	}
		
	    private void setRingtoneWithPermission(int requestCode, int typeIndex) {
	    	// Stored first, because the rationale dialog and the permission result both read these
	    	// fields later.
	    	this.pendingRequestCode = requestCode;
	    	this.pendingTypeIndex = typeIndex;
	    	
			if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
	           	// When a rationale is due, the request is sent only after OK, using the stored
	           	// request code; otherwise the system prompt is shown at once, and the answer
	           	// arrives in onRequestPermissionsResult.
	           	if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        		showPermissionDialog(getString(R.string.file_save_permission_request), /* msg */ 
		        				new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch(which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Shoutcastradio_1594231653_3c7591a9a2.this, 
													new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, /* permission */
													pendingRequestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
										default:
											pendingRequestCode = -1;
											pendingTypeIndex = -1;
											break;
										}
									}

				        		}, new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										pendingRequestCode = -1;
										pendingTypeIndex = -1;
									}
				        			
				        		});
		           	}
		           	else {
		           		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		           	}
				}
				else {
    				// Permission already granted: the ringtone is set at once and the pending
    				// values are cleared.
    				switch(requestCode) {
    				case REQUEST_WRITE_STORAGE_AUDIO:
    					setRingtoneFromItem(typeIndex, 1);
    					break;
    				case REQUEST_WRITE_STORAGE_NOTIFICATION:
    					setRingtoneFromItem(typeIndex, 2);
    					break;
    				case REQUEST_WRITE_STORAGE_ALARM:
    					setRingtoneFromItem(typeIndex, 4);
    					break;
    				default:
    					break;
    				}
		    		this.pendingRequestCode = -1;
		        	this.pendingTypeIndex = -1;		
			}
	    }

	private boolean isCachedFileAvailable(String fileName) {
		// true only when the cache service is bound, the name is non-empty and the file at the
		// service's path exists.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and with playback state in the background;
	 * the activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Shoutcastradio_1594231653_3c7591a9a2 activity;
	
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if(playlist != null && this.activity.audioCacheService != null) {
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean cacheQueue = CacheSettings.isAutoDownloadEnabled();
				// With the service bound: a pinned entry whose file is gone (or cache disabled) is
				// unpinned; a downloaded entry is pinned if its file exists and reset to NONE if
				// not; queued entries are downloaded when auto-download is on; playing or
				// streaming entries that are not current are set to STOPPED.
				if(this.activity.audioService != null) {
					boolean currentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int l = this.activity.playlist.size();
					// The loop checks isCancelled on each step so a cancel from onStop ends it
					// early.
					for(int n = 0; n < l && !isCancelled(); n++) {
						AudioItem audioItem = this.activity.playlist.getItem(n);
						if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.pinned) {
                                    boolean available = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!available) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(available) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
									}
									else {
										this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
								CacheItem.CacheState cacheItemState = cacheItem.state;
								if(cacheQueue && cacheItemState == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.downloadIfAbsent(audioItem.uri);
									}
								}
								else if((cacheItemState == CacheItem.CacheState.PLAYING || 
									cacheItemState == CacheItem.CacheState.STREAMING) &&
									(!currentPlaylist || !isCurrent)) {
									this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if(currentPlaylist && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemState(uri, this.activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if(this.activity.audioService.isPaused()) { 
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
				}
                else {
                    // Without the service only the pin and downloaded-file rules apply.
                    int l = this.activity.playlist.size();
					for(int n = 0; n < l && !isCancelled(); n++) {
						AudioItem audioItem = this.activity.playlist.getItem(n);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.pinned) {
                                    boolean available = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!available) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(available) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
									}
									else {
										this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            // true tells onPostExecute that some entry changed and the list should be redrawn.
            return changed;
        }
		
		@Override
		protected final void onCancelled() {
		}
	
		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			// A cancelled task does not redraw the list.
			if(!this.isCancelled()) {
				if(b.booleanValue() && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

    	@Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
    		ServiceBinder binder = (ServiceBinder) service;
    		// The service instance is read through the binder's serviceRef.
    		Shoutcastradio_1594231653_3c7591a9a2.this.audioService = (AudioService) binder.serviceRef.get();
    		Shoutcastradio_1594231653_3c7591a9a2.this.audioServiceBound = true;
    		//Set up view according to service status
    		updateNowPlaying();
			if(Shoutcastradio_1594231653_3c7591a9a2.this.audioService != null && isPlayingCurrentPlaylist()
					&& Shoutcastradio_1594231653_3c7591a9a2.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlinker();
    		}
			if(Shoutcastradio_1594231653_3c7591a9a2.this.playlist != null &&
					Shoutcastradio_1594231653_3c7591a9a2.this.audioService != null) {
				Playlist servicePlaylist = 
					Shoutcastradio_1594231653_3c7591a9a2.this.audioService.getPlaylist();
				// A service without tracks takes this activity's playlist; a service already
				// holding the same list is adopted instead, so both share one playlist object and
				// the adapter shows it.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					Shoutcastradio_1594231653_3c7591a9a2.this.audioService.setPlaylist(Shoutcastradio_1594231653_3c7591a9a2.this.playlist);
                    Shoutcastradio_1594231653_3c7591a9a2.this.audioService.playerType = 3;
                    Shoutcastradio_1594231653_3c7591a9a2.this.audioService.setAutoResume(false);
				}
				else if(Shoutcastradio_1594231653_3c7591a9a2.this.playlist.isSameAs(servicePlaylist)) {
					Shoutcastradio_1594231653_3c7591a9a2.this.playlist = servicePlaylist;
                    Shoutcastradio_1594231653_3c7591a9a2.this.audioService.playerType = 3;
                    Shoutcastradio_1594231653_3c7591a9a2.this.audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1594231653_3c7591a9a2.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Same autoplay rule as refreshAdapter, with an explicit track taking precedence
				// over the plain autoplay flag.
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if(autoPlayTrack >= 0) {
					if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
					return;
				}
				if(shouldAutoPlay) {
					if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

    	@Override
	    public final void onServiceDisconnected(ComponentName name) {
	    	// Only the flag is cleared; the service reference stays, which playTrack uses to bind
	    	// again.
	    	Shoutcastradio_1594231653_3c7591a9a2.this.audioServiceBound = false;
    	}
    	
    };

	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrent != null) {
				// Each tick flips visibility: starting from timeVisible false, the first tick
				// hides the time and the next shows it.
				timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}        	
		}
	});

	/**
	 * Refreshes position and time text, then reposts itself 1000 ms later for as long as the
	 * service is playing; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					seekBar.setProgress(position);
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(Shoutcastradio_1594231653_3c7591a9a2.this.progressUpdater, 1000L);
					}
					// With a seek bar the repost goes through the bar, otherwise through the time
					// view.
					return;
				}
				int position = audioService.getPosition();
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					timeCurrent.postDelayed(Shoutcastradio_1594231653_3c7591a9a2.this.progressUpdater, 1000L);
				}
			}
		}
	};

	private void startTimeBlinker() {
		if(this.timeBlinker != null) {
			this.timeBlinker.start();
		}
	}

	private void stopTimeBlinker() {
		// Only acts once the time view is known, and leaves the time visible.
		if(this.timeBlinker != null && this.timeCurrent != null) {
			this.timeBlinker.stop();
			this.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if(this.seekBar == null) {
			// The seek bar is looked up lazily because onStop clears the reference.
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void updateNowPlaying() {
		// Only updates while the service plays this playlist; the title is fetched only when the
		// view reference was cleared, and a playing service starts the one-second updater.
		if(this.audioService != null && isPlayingCurrentPlaylist()) {
			if(this.audioService.hasCurrentTrack()) {
				if(this.trackTitle == null) {
					setTrackTitleText(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(this.audioService.isPlaying() && this.timeCurrent != null) {
					this.timeCurrent.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this list; play shows otherwise.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if(this.playButton != null) {
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void startRefreshAnimation() {
		boolean pending;
		if(this.refreshMenuItem != null) {
			// With the menu item present the progress view replaces its icon and refreshing stays
			// false; without it refreshing becomes true so onCreateOptionsMenu starts the
			// animation later.
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		else {
			pending = true;
		}
		this.refreshing = pending;
	}

	private void stopRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		// Clearing the flag keeps a menu recreated later from restarting the animation.
		this.refreshing = false;
	}
        
    private void setTimeText(String text) {
        if(this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if(this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }
    
    private void setTrackTitleText(String titleText) {
        // The text is also kept in statusText, which is saved across recreation.
        this.statusText = titleText;
        if(this.trackTitle == null) {
            this.trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if(this.trackTitle != null) {
            this.trackTitle.setText(titleText);
        }
    }
	
        private String getRingtoneTypeName(int typeIndex) {
            int id;
            // Types 1, 2 and 4 map to names, and any other value throws IllegalArgumentException.
            switch (typeIndex) {
            case 4:
                id = R.string.alarm_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeIndex);
            }
            return getString(id);
	}
        
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if(!isPlayingCurrentPlaylist()) return;
			if("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
				// Preparing resets the progress and shows pause, Stopped resets and clears the
				// title unless it already shows no_track, Playing refreshes, and Paused shows play
				// and blinks the time.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
				case Preparing:
					if(audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
            		updatePlayPauseButtons(true);
            		stopTimeBlinker();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlinker();
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");			
					}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopTimeBlinker();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlinker();
					break;
				default:
					break;
				}
				// After any state change the list is redrawn to show the new state on the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int curPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPosition);
                    setTimeText(TimeFormatter.format(curPosition));
				}
				else {
					int curPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(curPosition));
				}
			}
			else if("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String nowPlayingText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
        		// Empty text shows the no_track placeholder; a stopped service blanks the title
        		// unless it already shows that placeholder.
        		if(nowPlayingText == null || nowPlayingText.length() == 0) {
        			nowPlayingText = getString(R.string.no_track);
        		}
        		else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
        			if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
            			nowPlayingText = "";
        			}
        		}
        		setTrackTitleText(nowPlayingText);
			}
			else if(!"com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
				// Track changes need no handling here; errors replace the title with the message
				// when one is given.
				String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitleText(errorMessage);
            	}
			}
		}
		
	}

	private boolean isPlayingCurrentPlaylist() {
		// true only when both sides exist and the service holds the same playlist as this
		// activity.
		return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
	}
	
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFERENCE_AUDIO, Context.MODE_PRIVATE);
	}
	
	private static Playlist.RepeatMode repeatModeDefault() {
		return Playlist.RepeatMode.OFF;		
	}
	
	/**
	 * As written this returns SEQUENTIAL, which seeds new playlists and drives the shuffle toggle
	 * in onClick when there is no playlist.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return mode;		
	}
	
	private void restoreListIndex() {
		// With no saved value the list scrolls to the top.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			// Reads the index that saveListState wrote to this activity's own preferences.
			int indexToRestore = settings.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(indexToRestore);
			}
		}
	}
	
	private void saveListState() {
		if(this.layoutManager != null) {
			// RecyclerView.NO_POSITION (-1) appears when no row is fully visible, and it is stored
			// as 0.
			int indexToSave = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(indexToSave == RecyclerView.NO_POSITION) {
				indexToSave = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", indexToSave);
					if(playlist != null) {
						// The player state and current index are saved too, next to the scroll
						// index, with a synchronous commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
    
	private ServiceConnection audioCacheConnection = 
	    new ServiceConnection() {

	            @Override
	            public final void onServiceConnected(ComponentName name, IBinder service) {
	                ServiceBinder binder = (ServiceBinder) service;
	                Shoutcastradio_1594231653_3c7591a9a2.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
	                Shoutcastradio_1594231653_3c7591a9a2.this.audioCacheBound = true;
	        		// The file is selected before the background load starts.
	        		Shoutcastradio_1594231653_3c7591a9a2.this.audioCacheService.selectFile("audio_cache.dat");
	        		Shoutcastradio_1594231653_3c7591a9a2.this.audioCacheService.loadInBackground("Shoutcastradio_1594231653_3c7591a9a2_cache.dat");
	            }

	            @Override
	            public final void onServiceDisconnected(ComponentName name) {
	                Shoutcastradio_1594231653_3c7591a9a2.this.audioCacheBound = false;
	                // Disconnect clears the bound flag and the dialog task; the service reference
	                // itself is kept.
	                Shoutcastradio_1594231653_3c7591a9a2.this.trackInfoDialogTask = null;
	            }

	    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * Null until the cache service connects; most cache actions fall back to startService intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
        
}
