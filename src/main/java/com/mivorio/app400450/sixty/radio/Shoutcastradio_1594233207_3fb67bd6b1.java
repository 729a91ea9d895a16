package com.mivorio.app400450.sixty.radio;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * Radio activity
 */

public class Shoutcastradio_1594233207_3fb67bd6b1 extends MivorioActivity implements View.OnClickListener,  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Set in onCreate only for a fresh launch that did not come from the notification;
     * refreshPlaylistView or onServiceConnected, whichever first finds both playlist and service
     * ready, uses it to start track 0 once and then clears it.
     */
    private boolean autoStartPending;
    /**
     * Gates both the Share entry added in onCreateContextMenu and the SHARE_MENU branch of
     * onContextItemSelected, so turning it off removes the entry and ignores any stale selection.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu: when true the toolbar share item is pinned as an always-visible
     * icon, when false the item is removed from the inflated menu.
     */
    private boolean showShareAction = true;

    /**
     * Parent checker
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Delegates to the shared static checker with this activity and the key "material"; the result
     * decides whether the parent screen can be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Order matters here: the broadcast manager is fetched before onStart needs it, the control
     * stub is inflated before its buttons are looked up, and saved state is restored before the
     * playlist load decides its age limit from the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers all three receivers through this instance and onStop unregisters them,
        // so it has to exist before the first onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594233207_3fb67bd6b1_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub, for example when the layout has none or it was already inflated, just
        // skips inflation; the null-checked button lookups below cope with absent views.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls instead of taking the
            // stub's id, so lookups such as R.id.music_controls in onToolbarSwatchReady resolve
            // against the layout's own ids.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already set and then routed to onClick;
        // updatePlayButtons repeats the same lazy lookup for play and pause.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Enable recycler list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so item changes need no full
        // relayout of the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "no station colour chosen"; the default id from StationNames is later passed
        // back to StationNames.getName to build the fallback share text.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        // Check for saved state
        boolean b = false;
        // The keys read here mirror those written in onSaveInstanceState; strings missing from the
        // bundle come back null and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            // Restore saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            b = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                b = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved status through setTrackTitle both redraws the title view and
            // keeps statusText, which the Stopped and now-playing branches of AudioServiceReceiver
            // compare against the "no track" string.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get auto-play track if specified
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is played once the playlist
            // and service are both ready and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Worked cases: a launcher start has no saved state and no notification flag, giving true;
        // a rotation has saved state, giving false; a tap on the playback notification gives false
        // so the running stream is not restarted.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // Check if the playlist manager is already loading the playlist
        if (!Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.isLoading(this)) {
            // Try to load playlist data
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_types, R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_files);
            // needRefreshAction keeps the refresh menu item; the load's result arrives later as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
            if (playlistExpandable) {
                // Ask playlist manager to load the playlist
                needRefreshAction = true;
                long maxAge;    // in milliseconds
                // A zero age limit is sent when track details were showing or being fetched;
                // otherwise the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || b) {
                    maxAge = 0L;
                } else {
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable stations get their playlist straight from the four resource
                // arrays under the station's asset path, with repeat off and the shuffle mode from
                // getPlaylistMode, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594233207_3fb67bd6b1/radio_playlist_29";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                       R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_files,
                                       R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_titles,
                                       R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_descriptions,
                                       R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new load is sent; on a fresh start the expandable
            // flag and refresh action are recomputed, while after recreation the values restored
            // from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_types, R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is running; if the menu item does not
            // exist yet, startRefreshSpinner only records the request for onCreateOptionsMenu.
            if (Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow adjusting the volume with the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad setup
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad runs the same call again on the same container, so both places must use
        // R.id.contentAdLayout.
        AdHelper.loadContentAd(this, adLayout);

        // getDefaultDisplay can return null here, in which case displayRotation keeps its -1
        // starting value.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 asks applyToolbarTheme to derive the icon colour from the toolbar theme
        // rather than use a given colour.
        applyToolbarTheme(-1);
    }

    // region Interaction methods

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id; a null view is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the whole playlist to the service and starts the play action at the
        // playlist's current index, or 0 without a playlist; player type 3 is set both on the
        // service field and in the intent extra. Nothing happens until the service is connected.
        if (id == R.id.play) {
            // Play
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            String eventName = getAnalyticsEventName();
            String title = getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            // Pause
            if (audioService == null) {
                return;
            }
            // Pause and stop send the service's own action strings back to its class, so the
            // action names stay defined in AudioService.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            // Stop
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // Skip to previous track
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Skip to next track
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist the advance came from the user, not from the end of a
                // track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Switch shuffle mode
            if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Change repeat mode
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
     * Negative positions, such as RecyclerView's -1 for a row no longer bound, are dropped before
     * playTrack indexes the playlist.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventName = getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Every entry gets the row position as its item id and an action constant as its group id, so
     * onContextItemSelected recovers the track index from getItemId and the action from
     * getGroupId. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The Track info entry is offered only when the item itself exists; otherwise the
                // header falls back to the generic context-menu title.
                menu.add(TRACK_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check
            // setRingtoneFromItem repeats before starting the service.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(RINGTONE_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index set in onCreateContextMenu; ids of -1 belong to other menus
     * and go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1, 2 and 3 reuse their own values as permission request codes; with
        // write-settings access granted the storage check follows, otherwise the write-settings
        // prompt runs first and onActivityResult resumes the flow with the same code and index.
        case RINGTONE_MENU:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
            }
            break;
        case NOTIFICATION_MENU:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;
        case ALARM_MENU:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;
        case SHARE_MENU:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        // An empty result from formatListeningText falls back to "listening to"
                        // plus the station name looked up from themeColor.
                        String listeningTo = formatListeningText(selected);
                        if (listeningTo.length() == 0) {
                            String radio = StationNames.getName(this, themeColor);
                            listeningTo = getString(R.string.listening_to, radio);
                        }
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        startActivity(share);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case TRACK_INFO_MENU:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(id);
                if (selected != null) {
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to pick which info task to start.
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            break;
        case PLAY_NOW_MENU:
        case PLAY_FROM_THIS_MENU:
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case PAUSE_MENU:
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the service holds this playlist and this row is its
                // current track; auto-resume is switched off so the service does not restart
                // playback by itself.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case STOP_MENU:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case CANCEL_DOWNLOAD_MENU:
            // Cancelling needs the bound cache service; there is no intent fallback for this
            // action.
            if (playlist != null && audioCacheService != null) {
                AudioItem selected = playlist.getItem(id);
                if (selected != null) {
                    audioCacheService.cancelDownload(selected.uri);
                }
            }
            break;
        case PLAY_FROM_CACHE_MENU:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(id);
                // Only downloadable items that are not live streams can be played from cache; the
                // play request is wrapped in a PendingIntent that the cache service is handed to
                // fire after the download.
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator; with flags 0
                    // an existing matching PendingIntent would otherwise be reused with its old
                    // extras, such as a previous track index.
                    int playRequestCode = IdGenerator.next();
                    Playlist playlistCopy = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    if (playlistCopy != null) {
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", playlistCopy.id);
                    }
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                    }
                    // A second PendingIntent carrying the manager's load intent for the saved
                    // playlist file travels inside the play intent, alongside the playlist id and
                    // the manager's action prefix.
                    Intent loadIntent = Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.loadIntent(this, "Shoutcastradio_1594233207_3fb67bd6b1_playlist.json");
                    PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                    PendingIntent pending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (pending != null) {
                        // With the cache service bound the download is asked for directly;
                        // otherwise a DOWNLOAD intent with the autoplay flag and the play
                        // PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, pending);
                        } else {
                            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case ADD_TO_CACHE_MENU:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(id);
                if (selected != null) {
                    // Adding to cache uses downloadIfAbsent when bound, so an existing entry is
                    // not downloaded again; unbound, a DOWNLOAD intent with autoplay off is sent.
                    if (selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadIfAbsent(selected.uri);
                        }
                    }
                }
            }
            break;
        case DELETE_FROM_CACHE_MENU:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(id);
                if (selected != null) {
                    // Deletion works bound or unbound: a direct deleteItem call, or a DELETE
                    // intent carrying the item's uri.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selected.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteItem(selected.uri);
                    }
                }
            }
            break;
        case RESET_PLAYBACK_POSITION_MENU:
            // If the row is the service's current track the service's playback is reset and the
            // cached progress zeroed; for any other row only the cached progress is zeroed, which
            // needs the cache service. The list is redrawn only when one of these happened.
            if (audioService != null && playlist != null) {
                // Reset the service's playback too if this item is its current track
                boolean changedCached = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                    changedCached = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    changedCached = true;
                }
                if (changedCached) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        default:
            // Groups handled above return true even when their guards skipped the work, so the
            // superclass never sees them.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reload ads if required
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Save the list position and playlist state
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For expandable stations the manager's status decides the refresh: EXPANDED re-runs the
     * expansion, SAVED reloads the saved file with a one-day age limit, and any other status
     * leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;     // 24 hours
                startPlaylistLoad(maxAge);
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

    private boolean retainingInstance;

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save params to recreate current state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the details dialog is up; otherwise
        // the key is left out and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // Saving the deferred-spinner flag lets onCreateOptionsMenu of the new instance start the
        // spinner that was requested before its menu existed.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Start binding to the service and player
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read from PodcastPreferences each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first connection is still pending; onStop
        // clears it together with serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback sets
            // audioService and may start automatic playback.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so none
        // is registered twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the service is connected and holds this playlist; onServiceConnected
        // calls it again.
        updatePlaybackUi();
    }

    /**
     * Stop listening for audio events
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background sync; isCancelled in its loop then ends the
        // pass early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both binding flags, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again;
        // seekBar is looked up again in resetSeekBar.
        trackTitleView = null;
        seekBar = null;
        // The blinker is stopped and the time text forced visible so it is not left hidden from a
        // paused state.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshSpinner();
    }

    /**
     * A running info task is cancelled and the pending item dropped so no result arrives for a
     * finished activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu content depends on two flags: showShareAction for the share item and needRefreshAction
     * for the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Control visibility of share action icon
        boolean shareAction = showShareAction;
        if (shareAction) {
            MenuItem shareMenuItem;
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so start/stopRefreshSpinner can swap its action view; a spinner
        // requested before the menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The extra false is passed to the superclass overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled is left false for the shuffle entries, so the superclass result decides their return
     * value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The scroll position is saved before expanding so the refreshed list can return to it.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            String eventName = getAnalyticsEventName();
            String title = getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // While the service has a current track, the text is "listening to" the now-playing title,
        // skipped when that title is the "no track" string, followed by a space and the item's uri
        // when shareable.
        case R.id.share:
            String innerText = "";

            // Use the now playing title while the service is active
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    innerText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (innerText.length() > 0) {
                        innerText = innerText + " ";
                    }
                    innerText = innerText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                innerText = formatListeningText(playlist.getCurrentItem());
            }
            String shareText = innerText;
            if (shareText.length() == 0) {
                String radio = StationNames.getName(this, themeColor);
                shareText = getString(R.string.listening_to, radio);
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);

            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // endregion

    // region Track info methods

    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null every non-null
     * uri counts as new.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows the collected details and dialog 3 is the indeterminate progress shown while
     * they are fetched; both are managed dialogs, so onPrepareDialog runs each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        // Cancelling the progress dialog cancels the running task and removes the dialog, so the
        // next showDialog(3) builds a new one; without a running task the cancel does nothing
        // more.
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the "no title" string instead.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    textView.setText(text);
                }

                // Artist, album, year, stream statistics and description each show their heading,
                // divider and text only when the value is non-empty, and hide all three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hr = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                hr = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                hr = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                hr = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling at once would be clamped against the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask for server statistics when their uri counts as new;
            // other items use an asset or URL info task. Every path ends in showTrackInfo or in
            // removing dialog 3.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Do we need to refresh?
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackMetadata data) {
                                showTrackInfo(item, data);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // A failed stream query still shows the dialog, using the empty
                                // metadata, which showTrackInfo treats as having no statistics.
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        TrackMetadata m = TrackMetadata.empty();
                        showTrackInfo(item, m);
                    }
                } else {
                    pendingItem = item;
                    // A null TrackInfo takes the error path; otherwise showTrackInfo is given null
                    // metadata, so the dialog shows the item's own title and description.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo data) {
                            // A file the task could not read comes with no tags: the error path.
                            if (data == null) {
                                trackInfoError(null);
                                return;
                            }
                            showTrackInfo(item, null);
                        }

                        // The progress dialog is removed through the handler rather than directly,
                        // so removal happens after the current dialog call has returned.
                        public void trackInfoError(String message) {
                            pendingItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String source = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri
                            // as is.
                            if (folder != null && !"".equals(folder)) {
                                source = folder + "/" + source;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the task and pending item and removes the progress dialog.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the progress dialog is just
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then posts the UI work through the handler so the
     * dialog swap happens on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // TrackMetadata.empty() is compared by identity, so only real stream results
                    // add the song title and the statistics block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line breaks, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online, followed
                        // by one line each for current and unique listeners, peak, maximum and
                        // bitrate.
                        String status = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = status + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the fields only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }
    // endregion

    // region Service bindings
    private AudioService audioService;

    /**
     * Connection to the player service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may return null; later steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist is given this one; a service already
                // holding the same playlist is adopted instead, so list and service share one
                // object and the adapter shows the service's copy.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track wins over the automatic start. Playback begins only if the
                // service is stopped, or paused on a different playlist; a paused service on this
                // playlist or anything playing is left alone. Both flags are then cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                // On a fresh launch that did not come from the notification, track 0 is played
                // once the service is connected, if it is stopped or paused on another playlist.
                if (autoStartPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        int track = 0;
                        playTrack(track);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind that has been
     * requested but not yet confirmed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These start false; the ringtone, notification and alarm menu entries and their handlers
     * depend on them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Status text
     */
    private String statusText;

    /**
     * Handles audio events
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Every broadcast is ignored while the service is playing some other playlist, so another
     * station's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the service's now-playing text, switches to the pause button and
                // resets the seek bar and time to zero.
                case Preparing:
                    if (audioService != null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // Stopped resets the position and clears the title, except when statusText is
                    // null or already the "no track" message.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();

                    // Clear the title unless it already shows the "no track" message
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing: {
                    // Playing calls updatePlaybackUi, which restarts the one-second progress
                    // updater.
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                }
                case Paused:
                    updatePlayButtons(false);
                    // Paused starts blinking the time text; the list is then redrawn for every
                    // state so row indicators match.
                    startBlinking();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may be null after onStop; the time text is still updated from the
                // same position.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    String formatted = TimeFormatter.format(newPosition);
                    setCurrentTimeText(formatted);
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    String formatted = TimeFormatter.format(newPosition);
                    setCurrentTimeText(formatted);
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the "no track" message; while stopped, any other new
                // title is blanked unless the "no track" message is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore new titles while playback is stopped
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles ringtone events
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // endregion

    // region Playlist data methods

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Results from the playlist manager service: loaded and expanded playlists replace the current
     * one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if the service holds this playlist
                boolean replaceServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    replaceServicePlaylist = false;
                }

                // New playlists start with repeat off and the mode from getPlaylistMode, whatever
                // the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again right after being shown.
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if the service holds this playlist
                boolean replaceServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Unlike the loaded case there is no save here: the expand intent already
                    // asked the manager to save after expanding.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the current track when the service's playlist is replaced by a matching one
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find out what track matches the one playing now
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) is skipped, leaving the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the new playlist reflects the service's actual
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager receives the station's playlist file name and the age limit; its answer comes
     * back as a broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594233207_3fb67bd6b1_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is published through
     * setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594233207_3fb67bd6b1_playlist.json");
        Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A playlist shell with the station path, source, modes and owner is published first; the
     * intent then carries the four resource array ids, the file name and the save-after flag. The
     * spinner runs until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233207_3fb67bd6b1.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594233207_3fb67bd6b1/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1594233207_3fb67bd6b1_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594233207_3fb67bd6b1_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594233207_3fb67bd6b1_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }


    private Playlist playlist;
    private PlaylistLoader cachedTask;

    /**
     * Creates the adapter once, then only swaps its playlist, and restores the saved scroll.
     * Automatic playback runs only when both playlist and service exist, so whichever of the
     * playlist or the service arrives last triggers it; the rules match onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create a new playlist view
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594233207_3fb67bd6b1));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoStartPending) {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                int track = 0;
                playTrack(track);
            }
        }
        // Reached from either branch, so the automatic start cannot repeat after a requested track
        // was handled.
        autoStartPending = false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no requested track.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; refreshSpinning records a spinner
     * request made while it was null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    private boolean needRefreshAction;

    /**
     * Reads the index saved by saveListState from the activity's private preferences, defaulting
     * to the top row.
     */
    private void restoreListScroll() {

        final SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstCompletelyVisibleItemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
            }
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, for example with an empty list or a row
     * taller than the screen, is stored as 0. The player state name and current index are stored
     * beside it; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit == null) {
                return;
            }
            edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
            if (playlist != null) {
                edit.putString("playerState", playlist.playerState.name());
                edit.putInt("currentTrack", playlist.getCurrentIndex());
            }
            edit.commit();
        }
    }

    /**
     * Synchronize playlist with cached items
     */
    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache entries with the playlist in the background and returns whether any entry
     * changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1594233207_3fb67bd6b1 activity;

        @Override
        protected final Object doInBackground(Object... paramArgs) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean keepCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoSave = CacheSettings.isAutoDownloadEnabled();

                // With the service connected, serviceItem is its current item only when it holds
                // this playlist; otherwise the empty item is used and matchesService keeps the
                // mirror step from running.
                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = matchesService
                            ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.matches(serviceItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Fix wrong pinned values
                                if (cacheItem.pinned) {
                                    if (!(keepCacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are downloaded if absent; playing or streaming
                                // entries that are no longer the service's current item are set to
                                // STOPPED.
                                if (autoSave && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesService || !sameItem)) {
                                    // The item is no longer the one being played
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the service's state for its current item
                            if (matchesService && sameItem) {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; other service states leave it
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only pin corrections run; continue skips the change flag
                    // for entries already correct or in other states.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Fix wrong pinned values
                                if (cacheItem.pinned) {
                                    if (keepCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for an uncancelled pass that changed something and while the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Object ignored) {
            Boolean changed = (Boolean) ignored;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Persistent playlist preferences
    private SharedPreferences getAudioPreferences() {
        String PREFS_NAME = "com.mivorio.app400450.sixty.radio.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode for newly built, loaded or expanded playlists and for the shuffle
     * toggle when no playlist exists; the mode starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object after adoption, then stores its name; menu calls pass a null message and show no
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's own setter, then onto the local playlist, then into
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null)
                ? playlist.isSameAs(audioService.getPlaylist())
                : false;
    }

    /**
     * With the menu item ready the progress layout replaces it at once; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        // If the action is already ready just start the spinner
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the deferred request as well, so a recreated menu does not start a stale spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Toggles the time display while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text; timeVisible starts false, so the first tick hides it
            // and the next shows it again.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Both hold -1 when no ringtone request is pending; they keep the request code and track index
     * across the permission dialog and the system settings screen.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;
    /**
     * One Toast is reused by showToast so repeated messages replace the text instead of queueing.
     */
    private Toast toast = null;

    private int iconColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * startBlinking runs the blinker whenever it exists; stopBlinking also needs the time view, so
     * it can restore visibility after stopping.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The code and index are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. Without storage permission a rationale or the
     * system prompt is shown; with it, codes 1, 2 and 3 map to ringtone, notification and alarm,
     * and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK asks the system for the permission; Cancel or dismissing the
                            // dialog clears the pending request.
                            ActivityCompat.requestPermissions(Shoutcastradio_1594233207_3fb67bd6b1.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission has been granted
            switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Empty grantResults, as from an interrupted request, count as denial; the pending code and
     * index are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 50 keeps the settings-screen result apart from the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * resultCode is not used: write access is checked again, and when granted the stored request
     * resumes with the storage check; otherwise it is dropped. Both stored values must be set to
     * resume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Below API 23 (M) there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the request, explains it, and on OK opens the system write-settings screen for this
     * package; the result comes back to onActivityResult under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the icon colour comes from the text colour of the toolbar theme, and stays as it was
     * when the theme attribute is missing. toolbarIconColor is then tinted from it, and the play,
     * pause and stop icons, title and time text are coloured.
     */
    private void applyToolbarTheme(int iconColor) {
        // Allow setting a specific theme to alter the color scheme
        // of the toolbar
        if (iconColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }
        this.toolbarIconColor = this.iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from the service position and reposts itself after 1000
     * ms while the service is playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionString = TimeFormatter.format(position);
                        setCurrentTimeText(positionString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String positionString = TimeFormatter.format(position);
                        setCurrentTimeText(positionString);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only while the service holds this playlist. The title is written only when the title
     * view has not been looked up since onStop or the last playTrack, and the progress updater
     * starts when playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    String positionString = TimeFormatter.format(position);
                    setCurrentTimeText(positionString);
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist index is set first so the adapter and service agree on the track. Playing needs
     * both an adapter item and the service; when the service is not bound, the play intent is also
     * used to bind and the UI waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (track != null && audioService != null) {
            // We can play the track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and ringtones only on phone devices. Each failure shows its own toast; on
     * success the item, folder and type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    // endregion

    // region View methods

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * A missing TelephonyManager counts as a phone; only a phone type of NONE returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Pause is shown and play hidden only when playing and the service holds this playlist; the
     * stop button is not touched.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even without a title view, so it is saved and restored and stays
     * available for the "no track" comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, then adds the uri when
     * shareable. Examples: artist "A" and year "1999" give "Song (A, 1999)"; only an album "B"
     * gives "Song (B)"; no details give "Song". Without a title the uri is used, and the result is
     * wrapped in the listening_to string.
     */
    private String formatListeningText(AudioItem item) {
        String what = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    what = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    what = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                what = item.uri;
            }

        }
        String msg = getString(R.string.listening_to, what);

        return msg;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // endregion

    @Override
    public String getParentClassNamesArray()[] {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no toolbar colour: the controls background stays unchanged, and the given icon
     * colour, or the theme-derived one for -1, is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarIconColor);
    }

    private int toolbarColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594233207_3fb67bd6b1_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Context-menu group ids; the first three also serve as permission request codes and as the
     * switch values in requestRingtonePermission.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int PLAY_FROM_CACHE_MENU = 11;
    private static final int ADD_TO_CACHE_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_NOW_MENU = 14;
    private static final int PLAY_FROM_THIS_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_PLAYBACK_POSITION_MENU = 18;
    private static final int DELETE_FROM_CACHE_MENU = 19;

    /**
     * -1 means not yet set; onCreate replaces it with the station default.
     */
    int themeColor = -1;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connection the default cache file name is selected, then the station's own cache file is
     * loaded in the background; a disconnect clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            String defaultCache = "audio_cache.dat";
            audioCacheService.selectFile(defaultCache);

            final String key = "Shoutcastradio_1594233207_3fb67bd6b1";
            String filename = key + "_cache.dat";
            audioCacheService.loadInBackground(filename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachedTask = null;
        }
    };

    /**
     * False when the cache service is missing or the name is null or empty; otherwise checks the
     * file at the path the service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
