/*
 * Runs a radio station list screen. It gets a playlist in one of two ways: it builds it straight
 * from resource arrays, or it asks Shoutcastradio_1594229340_20202411ac_PlaylistManager to load,
 * expand or save it and takes the result from that class's static current playlist when a local
 * broadcast arrives. Rows are shown in a RecyclerView through PlaylistAdapter. Playback requests
 * go to AudioService as intents carrying the service's own action strings, and the bound instance
 * is also called directly to hand over the playlist, repeat mode and player type. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop undoes all of
 * that, so any handler may run while a service field is still null and each one checks first. The
 * context menu and two managed dialogs cover ringtones (through a write-settings and storage
 * permission chain), sharing, track info fetched by background tasks, downloads and cache state.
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

public class Shoutcastradio_1594229340_20202411ac extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Lowercased once at class load, so getAnalyticsEventName builds "radio_event" from it.
     */
    private static final String SCREEN_LABEL = "Radio".toLowerCase();
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent named "material" can be reached from here.
     */
    private static MivorioActivity.ParentActivityChecker analyticsHelper = new MivorioActivity.ParentActivityChecker();
    /**
     * One file name is used for load, save and expand requests to the playlist manager and for the
     * load intent packed into download-and-play requests. Every one of those paths must use the
     * same name, or a saved playlist would not be found on the next load.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1594229340_20202411ac_playlist.json";
    /**
     * Extra key for the playlist index the audio service should start from. The play button,
     * playTrack and the download-and-play pending intent all set it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX";
    /**
     * Key for the player type extra. Every intent this screen builds that carries it uses
     * PLAYER_TYPE_RADIO.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
    /**
     * Written into intents and also assigned straight to audioService.playerType before each
     * playback request, so both routes carry the same type.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * -1 means no station chosen yet. onCreate replaces it with StationNames.getDefaultId, and the
     * station name then serves as fallback share text when a track gives nothing to share.
     */
    int stationIndex = -1;

    // Request codes. Used as permission request result code as well.
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    /**
     * The values 1, 2 and 3 follow each other. They go to requestPermissions as request codes, and
     * trySetRingtone and onRequestPermissionsResult map each one back to its RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = REQUEST_STORAGE_PERMISSION_RINGTONE + 1;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = REQUEST_STORAGE_PERMISSION_NOTIFICATION + 1;
    /**
     * Kept apart from 1 to 3 so onActivityResult can tell a return from the write-settings screen
     * from the storage-permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * The progress dialog (3) is shown first while info is fetched; it is then removed and the
     * info dialog (2) is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = DIALOG_TRACK_INFO_ID + 1;

    /**
     * Looked up in onCreate and used without a null check by the adapter refresh paths, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Filled by onCreateDialog for the info dialog and reused by onPrepareDialog and
     * onSaveInstanceState. It stays null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared with the no_track string to decide whether a title should be
     * blanked.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * -1 in both fields means no ringtone request is pending. They carry the request code and
     * track index across the write-settings screen and the permission dialogs, and they are reset
     * on cancel, deny, or once the request has run.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Playlist playlist;
    private PlaylistLoader serviceHelper;
    private TextView timeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Created lazily by showToast and reused, so a quick run of toggles replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Default ARGB tint used until applyThemeColor derives a colour from the theme or takes one
     * from the toolbar swatch.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = defaultTint;

    /**
     * serviceBound turns true in onServiceConnected. bindRequested stops onStart from issuing a
     * second bindService while one is still pending. onStop resets both so the next start binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Both service references come from the binders in the two ServiceConnections and can be null
     * at any time before they connect.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * null field is what makes onStart register again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Local broadcasts stay inside this process, which is where the receivers here listen.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate both the menu entries added in onCreateContextMenu and the handlers in
     * onContextItemSelected. As initialised, ringtone, notification and alarm start false and
     * share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads or builds directly, whether onStop saves, and whether onRestart refreshes.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first of
     * refreshPlaylistView or onServiceConnected to run with a bound service consumes it.
     */
    private boolean autoPlayPending;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    private boolean timeVisible = false;
    /**
     * refreshSpinning records a spin request made before the refresh menu item existed.
     * needRefresh decides whether onCreateOptionsMenu keeps that item at all. Both are saved
     * across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;

    /**
     * Null before the menu is built, and also when the refresh item was removed; start and stop of
     * the refresh animation check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity, so posted runnables run on its thread. Track-info callbacks use
     * it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes precedence
     * over autoPlayPending and is consumed the first time auto-play is checked with a bound
     * service.
     */
    private int autoPlayTrack = -1;

    /*
     * Track whose info is being fetched, and the task fetching it.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;

    /*
     * Dialog to show track info
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until OK or cancel. After recreation, a true
     * value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared with stream URLs by isNewUrl. A stream whose URL equals it skips the network fetch
     * and gets empty metadata. It is restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    private static String getAnalyticsEventName()
    {
        return SCREEN_LABEL + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1594229340_20202411ac_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return analyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked. Whether the user granted write access is learned by
        // calling canWriteSettings again after the settings screen closes.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // The request is retried only when one is still pending. trySetRingtone then
                // checks the storage permission and may ask for it as well.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    trySetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Access was refused, so the pending request is dropped and a later return cannot
                // replay it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Views are dispatched by id. The play, pause and stop paths do nothing while audioService
        // is not yet bound.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The bound service is given this playlist and the radio type directly before
                    // the play intent is sent. The intent's index is the playlist's current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Each intent uses the service's own action string and its runtime class, so
                    // the action and the target always match.
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, and nothing
                // plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: either the service advances, or the local playlist
                // advances with reason MANUAL and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Reads the mode from the playlist, or from getPlaylistMode when there is none.
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
                Playlist.ShuffleMode current = (playlist != null) ? playlist.shuffleMode : getPlaylistMode();
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode current = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current)
                {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Audio item context menu
        int index = item.getItemId();
        boolean rc = false;
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Ringtone (group 1) uses the request code both as a permission code and as the
                // ringtone type. When settings cannot be written yet, the user is asked first and
                // onActivityResult resumes the request.
                case 1:
                    rc = true;
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    rc = true;
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    rc = true;
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                    }
                    break;

                // The share text comes from describeTrack, with the station name as fallback. No
                // intent starts when there is no playlist or no item at that index; a toast
                // explains which case happened.
                case 4:
                    rc = true;
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String content = describeTrack(track);
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    {
                        rc = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Get and show track info
                                pendingTrack = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        }
                    }
                    break;

                case 11:
                    {
                        rc = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Download and play are offered only for downloadable items that are
                            // not live streams; a stream has no file to fetch.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Request codes come from IdGenerator. With flags 0,
                                // PendingIntent.getService hands back an existing pending intent
                                // whose request code and intent match, ignoring extras, and that
                                // old intent keeps its old extras. A fresh code keeps this track's
                                // index and title.
                                int nextId = IdGenerator.next();
                                Playlist ownPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra(EXTRA_TRACK_INDEX, index);
                                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                                if (ownPlaylist != null) {
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", ownPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594229340_20202411ac_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", trackTitle);
                                }
                                // A pending intent asking the playlist manager to load
                                // PLAYLIST_FILENAME travels inside the play intent along with the
                                // playlist id and manager prefix.
                                Intent loadIntent = Shoutcastradio_1594229340_20202411ac_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent launchIntent = PendingIntent.getService(this, nextId, intent, 0);
                                if (launchIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // Service may not be bound yet
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, launchIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", launchIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    {
                        rc = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Download only (AUTOPLAY false). It has the same direct-call or
                            // intent fallback as download-and-play, and the same downloadable,
                            // non-live check.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadIfAbsent(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 18:
                    {
                        rc = true;
                        // Resetting progress: for the service's current track, playback is reset
                        // with auto-resume off and the cached progress is zeroed when the cache
                        // service is bound. For any other track, only the cached progress is
                        // zeroed, which needs the cache service. The rows are redrawn only when
                        // something changed.
                        boolean needsUpdate = false;
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            boolean isCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                needsUpdate = true;
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoResume(false);
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                needsUpdate = true;
                            }
                            if (needsUpdate) {
                                RecyclerView mListView = recyclerView;
                                RecyclerView.Adapter adapter = mListView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 17:
                    {
                        // Stop acts only when the chosen row is the service's current track on
                        // this playlist. Auto-resume is turned off before the stop intent is sent.
                        rc = true;
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            boolean isCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoResume(false);
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;

                case 16:
                    {
                        // Pause follows the same rule as stop: the row must be the service's
                        // current track, and auto-resume is turned off first.
                        rc = true;
                        if (audioService != null && playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            boolean isCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoResume(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen index through playTrack.
                case 14:
                case 15:
                    rc = true;
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;


                // Cancelling a download needs a bound cache service; no intent is sent as a
                // fallback.
                case 13:
                    rc = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete falls back to a DELETE intent on the application context when the cache
                // service is not bound.
                case 19:
                    rc = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Groups not handled here go to super with the item unchanged.
                default:
                    rc = super.onContextItemSelected(item);
                    break;
            }
        } else {
            rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594229340_20202411ac_activity_title);
        // -1 is View.NO_ID, so the inflated radio_controls root keeps its own id. If inflation
        // returns null, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub inflates, since they live in radio_controls. Each
        // listener is attached only when its view exists.
        if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // An unset station is replaced by the default station id.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        // Restore state here
        boolean wasShowingTrackInfo = false;
        // State keys here must match those written in onSaveInstanceState. A missing key gives
        // false, null or 0.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingTrack means a fetch was running. It counts as showing track info, so
            // the playlist below is loaded with max age 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is pushed straight to the title view; setTrackTitle finds the view
            // lazily.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is pending only for a new launch (no saved state) that did not come from a
        // notification, so rotation or a return from the notification does not restart playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // There are three paths. With the manager idle and expansion needed, the saved playlist is
        // loaded. With the manager idle and no expansion needed, the playlist is built here from
        // resources. With the manager busy, the screen waits for its broadcast.
        if (!Shoutcastradio_1594229340_20202411ac_PlaylistManager.isLoading(this)) {
            // Not loading: check the playlist resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594229340_20202411ac_track_types, R.array.Shoutcastradio_1594229340_20202411ac_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Go ahead and load playlist
                long maxAge;
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    // 24 × 3,600,000 ms = 86,400,000 ms, which is 24 hours. When a track info
                    // dialog was showing, 0 is passed instead.
                    maxAge = 24 * 3600000;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
                // The broadcast receiver updates the UI when loading is done
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594229340_20202411ac/radio_playlist_19";
                expander = expander.fromResources(this, R.array.Shoutcastradio_1594229340_20202411ac_track_files, R.array.Shoutcastradio_1594229340_20202411ac_track_titles, R.array.Shoutcastradio_1594229340_20202411ac_track_descriptions, R.array.Shoutcastradio_1594229340_20202411ac_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is busy; its broadcast delivers the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594229340_20202411ac_track_types, R.array.Shoutcastradio_1594229340_20202411ac_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is requested now. If the menu does not exist yet, refreshSpinning makes
            // onCreateOptionsMenu start it later.
            if (Shoutcastradio_1594229340_20202411ac_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog. Removing the
        // progress dialog is what makes each fetch show a fresh one.
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_GETTING_TRACK_INFO_ID:
            {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            Shoutcastradio_1594229340_20202411ac.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
            }
            break;

        case DIALOG_TRACK_INFO_ID:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can refill it for
                // each track shown.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and cancel clear the flag, so a recreated screen does not reopen
                        // a dialog the user has closed.
                        showingTrackInfo = false;  // User acknowledged
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;  // User acknowledged
                    }
                });
                dialog = builder.create();
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is loaded again into the same layout slot after the base class handles
        // the delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Entries are added only for a valid index. The group id selects the action and the item
        // id carries the index back to onContextItemSelected. The track info entry (group 6) needs
        // a non-null item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions are ignored; any other position plays through playTrack.
        if (i < 0) return;
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDestroy()
    {
        // The running info task is cancelled. Unbinding and unregistering have already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                rc = true;
                break;

            case R.id.share:
                String content = "";
                // Share text prefers what the service is playing: "listening to" plus the
                // now-playing text, unless it is empty or the no_track placeholder, then a space
                // and the item's URI when it is shareable. Without a service track, describeTrack
                // of the local current item is used, and the station name is the last resort.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0  && !title.equals(getString(R.string.no_track))) {
                        content += getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (content.length() > 0) content += " ";
                        content += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = describeTrack(playlist.getCurrentItem());
                }
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
                rc = true;
                break;

            // Each repeat option needs a playlist and returns false without one, so super then
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode oneTrack = Playlist.RepeatMode.OFF;
                    setRepeatMode(oneTrack, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode oneTrack = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(oneTrack, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(allTracks, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            // The shuffle options apply the mode but return false, so super.onOptionsItemSelected
            // also runs for them.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequential, null);
                rc = false;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                rc = false;
                break;

            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    rc = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    rc = true;
                }
                break;

            default:
                rc = false;
                break;
        }
        // super runs only for items not already handled.
        return rc || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position, player state and current index are saved whenever the screen leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO_ID:
            // The dialog is filled only while showingTrackInfo is set. An empty title falls back
            // to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                // Each section has a heading, a divider and a text view. All three become visible
                // together when the value is non-empty and are all hidden otherwise, so no empty
                // heading is left on screen. Album, year, shoutcast and description below follow
                // the same pattern.
                View infoView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // Album section, shown or hidden as a unit like artist.
                infoView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // Year section, same rule.
                infoView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // The shoutcast section holds the stream statistics that showTrackInfo builds. It
                // is empty for files, so it is hidden for them.
                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                // The description section also restores the saved scroll offset, since it is the
                // part that can be long.
                infoView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the dialog's pending layout, so the
                            // offset applies to measured content and is not clamped against an
                            // empty view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO_ID:
            {
                // The task depends on the kind of item. A live stream gets StreamInfoTask, unless
                // its URL is the remembered lastBadHtml. An asset gets AssetInfoTask on an opened
                // file descriptor. Anything else gets UrlInfoTask on its URI.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        // isNewUrl is false for a null URL and for one equal to lastBadHtml. Such
                        // a stream goes straight to showTrackInfo with empty metadata and nothing
                        // is fetched.
                        if (isNewUrl(url)) {
                            pendingTrack = item;
                            StreamInfoTask trackTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // On error the dialog still opens, showing only the item's own
                                    // title and description.
                                    showTrackInfo(item, null);
                                }
                            });
                            trackInfoTask = trackTask;
                            trackTask.execute(new String[] { url });
                            return;
                        }
                        // showTrackInfo compares with TrackMetadata.empty() by identity, so this
                        // path shows the plain title with no statistics.
                        showTrackInfo(item, TrackMetadata.empty());
                    } else {
                        pendingTrack = item;
                        TrackInfoCallback infoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo)
                            {
                                // Every field falls back to null when the task delivers no
                                // TrackInfo. The dialog still opens with the item's title alone.
                                final String title = (trackInfo != null) ? trackInfo.title : null;
                                final String artist = (trackInfo != null) ? trackInfo.artist : null;
                                final String album = (trackInfo != null) ? trackInfo.album : null;
                                final String year = (trackInfo != null) ? trackInfo.year : null;

                                // The task fields are cleared at once in the callback, while the
                                // dialog work is posted to the handler's thread.
                                pendingTrack = null;
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            String titleStr;
                                            if (title != null && title.length() > 0) {
                                                // For example, item "Morning Show" with tag title
                                                // "Intro" gives "Morning Show - Intro". With no tag
                                                // title, the item title stands alone.
                                                titleStr = item.title + " - " + title;
                                            } else {
                                                titleStr = item.title;
                                            }
                                            trackInfoTitle = titleStr;
                                            // Files carry no stream statistics, so the shoutcast
                                            // section is cleared and hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoAlbum = (album != null) ? album : "";
                                            trackInfoArtist = (artist != null) ? artist : "";
                                            trackInfoYear = (year != null) ? year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = infoTask;
                            try {
                                String path = item.uri;
                                // The playlist folder is joined in front of relative asset paths:
                                // folder "tracks" and URI "a.mp3" give "tracks/a.mp3". A null or
                                // empty folder leaves the URI as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing path and for an asset
                                // stored compressed; the catch below handles both.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                                infoTask.execute(new AssetFileDescriptor[] { assetDescriptor });
                            } catch (IOException e) {
                                // File doesn't exist
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask infoTask = new UrlInfoTask(infoCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Make sure the progress dialog is dismissed
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each request code maps back to its ringtone type, and the index comes from
        // pendingTrackIndex, set by trySetRingtone. An empty result array means the request was
        // interrupted, and it is treated as not granted.
        switch (requestCode)
        {
        case REQUEST_STORAGE_PERMISSION_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_STORAGE_PERMISSION_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the outcome, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After the screen has been stopped and returns, only expandable playlists are refreshed
        // from the stored status. EXPANDED expands again. SAVED loads the file if it is younger
        // than 86,400,000 ms (24 hours). Any other status does nothing.
        if (playlistExpandable) {
            // Refresh
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594229340_20202411ac_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long MILLISECS_24H = 1000 * 60 * 60 * 24; // maximum age of the saved playlist
                loadPlaylist(MILLISECS_24H);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained. onPause clears the mark.
        retainingInstance = true;
        Object rc = super.onRetainCustomNonConfigurationInstance();
        return rc;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The fetch track is saved only when one is pending, so onCreate's null check tells
        // whether a fetch was interrupted.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise the key is absent
        // and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is pending. The bind intent uses the
        // START action with the radio player type, and BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            i.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds on each start until its connection has reported in.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields, so every start/stop pair registers and unregisters exactly once.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Nothing happens here until audioService is connected; onServiceConnected calls it again
        // once the service is bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Shoutcastradio_1594229340_20202411ac_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding only what is bound keeps unbindService from failing. Resetting the flags lets
        // the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The cached views are dropped so later lookups find the current ones. Blinking stops and
        // the time is made visible so it is not left hidden halfway through a blink.
        titleView = null;
        seekBar = null;
        blinkTimer.stop();
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means the swatch has no colour: the controls keep their background and only the text
        // tint is updated.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColor(int textColor) {
        // -1 derives the tint from the toolbar theme's text colour. Any other value is used as
        // given. SRC_IN keeps each icon's shape but paints it fully in the tint.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultTint = textColor;
        }
        activeTint = defaultTint;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(defaultTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(defaultTint);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The confirm dialog's OK opens the system write-settings screen for this package, and the
     * answer returns to onActivityResult as code 50. The dialog does not block, but its clicks
     * arrive later on the same thread, so the pending fields below are already set by then.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Both Cancel and anything other than OK drop the pending request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancel pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
    }

    private void trySetRingtone(final int requestCode, final int index)
    {
        // The pending values are recorded first so the dialog and permission callbacks can find
        // the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // With storage permission already granted, the ringtone is set straight away and the
        // pending state is cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_PERMISSION_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When a rationale is due, the user confirms before the request. Otherwise the system
            // dialog is requested at once, and the result comes back in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode, set when trySetRingtone began, is the permission
                            // request code, so the result maps back to the right ringtone type.
                            ActivityCompat.requestPermissions(Shoutcastradio_1594229340_20202411ac.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
    }

    private void setAsRingtone(int index, final int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present when the type is RINGTONE. Each failure shows its own
        // toast. On success SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Unable to save a stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // The mode goes to the local playlist and to the service's playlist, which may be the same
        // object. It is then stored by name under PLAYLIST_MODE. Menu callers pass null text, so
        // no toast appears.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Store setting in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service is told through setRepeatMode rather than by a field write, then the local
        // playlist is updated and the mode name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Store setting in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task fields are cleared immediately on whatever thread calls this. All dialog work
        // is posted to the handler.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String titleStr;
                    // Only real metadata adds the song line and statistics. For item "Jazz FM" and
                    // song "Blue", the title is "Jazz FM", two line separators, then "Blue". A
                    // non-zero status reads online, and zero reads offline.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String songTitle = metadata.getSongTitle();
                        if (songTitle.length() > 0) {
                            titleStr = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            titleStr = item.title;
                        }
                        trackInfoTitle = titleStr;
                        String status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String shoutcastStr = status + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcastStr;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private String describeTrack(AudioItem track)
    {
        // For title "T", artist "A", no album and year "Y", the text is "T (A, Y)", then a space
        // and the URI when it is shareable. An item with no title uses its URI alone. The result
        // is always wrapped in the listening_to string, and a null track yields it with "".
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += (", " + album);
                        }
                        if (hasYear) {
                            details += (", " + year);
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += (", " + year);
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                description = title;
            } else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    private void restoreListPosition()
    {
        // Reads from this activity's own preferences, not the file getPrefs uses. The default 0
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore previous list position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // Save list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save player state in case we navigate away and return
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int stringId = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private boolean isNewUrl(String url) {
        boolean rc = false;
        // True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null,
        // every non-null URL counts as new.
        if (url != null && !url.equals(lastBadHtml)) {
            rc = true;
        }
        return rc;
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing. Otherwise the one shared toast gets the new text and
        // is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a local playlist exists and isSameAs matches the
        // service's playlist. It does not look at whether audio is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean rc;
        // Before API 23 the write-settings permission is granted at install, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        } else {
            rc = true;
        }
        return rc;
    }

    private boolean hasTelephony() {
        boolean rc;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE returns false,
        // which rules out ringtones.
        rc = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return rc;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtones are set only when external storage is mounted; setAsRingtone checks this
        // first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts spinning the refresh action view if available.
     * Otherwise mark this action for spinning when action view is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stops spinning the refresh action view if available.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    private void updatePlaybackUi()
    {
        // The controls are updated only for this playlist. The title is set only when the view is
        // not yet cached; playTrack nulls it to force that. A position of -1 shows "0:00". While
        // playing, progressUpdater is scheduled 1000 ms later.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Set time
                int seekPos = audioService.getPosition();
                String sTime;
                if (seekPos != -1) {
                    sTime = TimeFormatter.format(seekPos);
                } else {
                    sTime = "0:00";
                }
                setTimeText(sTime);
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play and pause are shown one at a time. Playing state counts only when the service is on
        // this playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops once it is not
     * playing or the service is gone. It uses the seek bar when present and the time view
     * otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    String seekPos = null;
                    int seekProgress = 0;
                    int seekAmount = service.getPosition();
                    if (seekAmount != -1) {
                        seekProgress = seekAmount;
                        seekPos = TimeFormatter.format(seekAmount);
                    } else {
                        seekProgress = seekAmount;
                        seekPos = "0:00";
                    }
                    seekBar.setProgress(seekProgress);
                    setTimeText(seekPos);
                    // Keep updating while playing
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    String seekPos = null;
                    int seekAmount = service.getPosition();
                    if (seekAmount != -1) {
                        seekPos = TimeFormatter.format(seekAmount);
                    } else {
                        seekPos = "0:00";
                    }
                    setTimeText(seekPos);
                    // Keep updating while playing
                    if (service.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594229340_20202411ac_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The playlist reaches the manager through its static current playlist, set before the
        // SAVE intent starts. The file name extra says where to write it.
        Shoutcastradio_1594229340_20202411ac_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state keeps the title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String formattedTime) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(formattedTime);
        }
    }

    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        // Load playlist
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594229340_20202411ac_PlaylistManager.class);
        // The receiver adopts the result on PLAYLIST_LOADED and falls back to expandPlaylist on
        // PLAYLIST_NOT_LOADED.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Don't reload if the saved file is younger than this age
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Expand the playlist
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1594229340_20202411ac_PlaylistManager.class);
        // An unfilled playlist with the path, source, modes and owner is handed to the manager
        // statically. The four resource array ids go in the intent, and SAVE_AFTER_EXPANDING asks
        // for the result to be written to PLAYLIST_FILENAME.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Shoutcastradio_1594229340_20202411ac/radio_playlist_19";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Shoutcastradio_1594229340_20202411ac_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594229340_20202411ac_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594229340_20202411ac_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594229340_20202411ac_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594229340_20202411ac_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index changes even when nothing can play yet. The item is read through the
            // adapter, so without an adapter or a bound service nothing more happens.
            playlist.setCurrentIndex(index);
        }
        RecyclerView mListView = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) mListView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Service already running
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra(EXTRA_TRACK_INDEX, index);
            startService(i);
            // titleView is nulled so updatePlaybackUi fetches and sets the title of the new track.
            titleView = null;
            // When not yet bound, the play intent doubles as the bind intent. onServiceConnected
            // then refreshes the controls, so the UI update is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Starts from SEQUENTIAL; the result seeds new playlists and is the shuffle toggle's
        // fallback when there is no playlist.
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

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes, apart from the per-activity
        // preferences used for the scroll position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /*
     * Hands the freshly loaded playlist to the audio service, keeping the
     * current track if the service was already playing from this playlist.
     */
    private void restorePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list does not match the local playlist, the new one is
                // accepted only if it isSameAs the service's list. Its position is the service's
                // current index if that row is the service's current item. Otherwise the service
                // track is searched for by item, then by URI. An invalid position leaves the index
                // alone.
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = serviceList.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            position = newPlaylist.indexOf(serviceTrack);
                            if (position == -1) {
                                // Try comparing uri
                                position = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied into the new playlist before it replaces
                // the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                // Ignore if different playlist
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf needs the state extra to be a PlaybackState name. A null extra or an
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(sState))
                {
                case Paused:
                    // Paused shows play and starts blinking the time.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeView != null) {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Preparing takes the new title from the service, shows pause, stops blinking and
                // resets the position to "0:00".
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeView != null) {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    // Stopped finds the seek bar lazily, resets position and buttons, and makes
                    // the time visible. A real title is blanked, but the no_track placeholder is
                    // left.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && timeView != null) {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // After any state change the rows are redrawn so they reflect the new state.
                RecyclerView listView = recyclerView;
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title_1 = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // Fix title
                if (title_1 == null || title_1.length() == 0) {
                    title_1 = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Only show title if state is not stopped - unless default title has been set
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title_1 = "";
                    }
                }
                setTrackTitle(title_1);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it alone.
                String msg_1 = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (msg_1 != null) {
                    setTrackTitle(msg_1);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced: the service had no playlist or
                // held the old local one, which means it should switch to the new one afterwards.
                boolean currentProgramPlaylistState = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1594229340_20202411ac_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist gets repeat OFF and the default shuffle mode. It is then
                    // matched to the service's position, shown, and written back through
                    // savePlaylist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // Now need to switch player playlist
                    if (currentProgramPlaylistState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    // A service already paused on this playlist starts blinking again.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Keep blinking if paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no usable saved playlist exists, it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving here, since the expand
                // request itself asked for a save. The spinner stops even when no playlist
                // arrived.
                boolean currentProgramPlaylistState = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1594229340_20202411ac_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    refreshPlaylistView();
                    // Now need to switch player playlist
                    if (currentProgramPlaylistState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594229340_20202411ac.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING is acted
                // on, by stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    private void refreshPlaylistView()
    {
        RecyclerView listView = recyclerView;
        if (listView == null) return;
        // The first call creates the adapter with this activity as its click, context menu and
        // data owner. Later calls only swap the playlist, then the scroll position is restored.
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594229340_20202411ac));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit auto-play track takes precedence over track 0. Playback starts only when
            // the service is stopped, or paused on another playlist. Both flags are consumed
            // either way, but only when the service is bound.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service runs in our own process, so its binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls refresh as soon as the service connects. Blinking resumes if the
            // service is paused on this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets ours. A service already on the
                // same playlist keeps its own object, which the screen and adapter adopt so both
                // share its index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist, assign the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                } else {
                    // See if it needs to be updated
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        RecyclerView listView = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in refreshPlaylistView, auto-play here starts only when the service is
                // stopped, or paused on another playlist.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service's process has crashed
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the background load of this screen's cache file
            // begins.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594229340_20202411ac_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Clears the bound flag so the next onStart binds again, and drops serviceHelper.
            serviceHelper = null;
        }
    };

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One click listener serves both buttons and tells them apart by which, BUTTON_POSITIVE or
        // BUTTON_NEGATIVE. The cancel listener covers back and outside taps.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) onClickListener)
        .setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) onClickListener)
        .setOnCancelListener((DialogInterface.OnCancelListener) onCancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /*
     * Blinks the current time while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reconciles cache entries with the files on disk, and with what the service plays, away from
     * the UI thread. It returns true when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Shoutcastradio_1594229340_20202411ac owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For a playlist the service is not playing, AudioItem.empty() stands as the
                    // current item, so no row counts as current.
                    AudioItem currentAudioItem = (isCurrentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (!isCancelled()) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentAudioItem = item.matches(currentAudioItem);
                                if (owner.audioCacheService.hasItem(uri)) {
                                    CacheItem itemInfo = owner.audioCacheService.getItem(uri);
                                    // A pinned entry whose file is missing is unpinned. This also
                                    // applies when caching is disabled, because then the file
                                    // check is skipped.
                                    if (itemInfo.pinned) {
                                        boolean cacheFileExists = false;
                                        String localFile = itemInfo.fileName;
                                        if (cachingEnabled && owner.audioCacheService != null && localFile != null && localFile.length() > 0) {
                                            AudioCacheService audioCacheService = owner.audioCacheService;
                                            String filePath = audioCacheService.getFilePath(localFile);
                                            cacheFileExists = new File(filePath).exists();
                                        }
                                        if (!cacheFileExists) {
                                            owner.audioCacheService.setItemPinned(uri, false);
                                            result = true;
                                        }
                                    } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Non pinned
                                        boolean cacheFileExists = false;
                                        String localFile = itemInfo.fileName;
                                        if (cachingEnabled && owner.audioCacheService != null && localFile != null && localFile.length() > 0) {
                                            AudioCacheService audioCacheService = owner.audioCacheService;
                                            String filePath = audioCacheService.getFilePath(localFile);
                                            cacheFileExists = new File(filePath).exists();
                                        }
                                        if (cacheFileExists) {
                                            // Set pinned
                                            owner.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            // No longer exists
                                            owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    CacheItem.CacheState state = itemInfo.state;
                                    // Queued entries download in the background when auto-download
                                    // is on, but only for downloadable items that are not live
                                    // streams.
                                    if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                        // Start download in background
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            owner.audioCacheService.downloadIfAbsent(item.uri);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentAudioItem)) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (isCurrentPlaylist && isCurrentAudioItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded file checks run.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (!isCancelled()) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (owner.audioCacheService.hasItem(uri)) {
                                    CacheItem itemInfo = owner.audioCacheService.getItem(uri);
                                    if (itemInfo.pinned) {
                                        boolean cacheFileExists = false;
                                        String localFile = itemInfo.fileName;
                                        if (cachingEnabled && owner.audioCacheService != null && localFile != null && localFile.length() > 0) {
                                            AudioCacheService audioCacheService = owner.audioCacheService;
                                            String filePath = audioCacheService.getFilePath(localFile);
                                            cacheFileExists = new File(filePath).exists();
                                        }
                                        if (!cacheFileExists) {
                                            owner.audioCacheService.setItemPinned(uri, false);
                                            result = true;
                                        }
                                    } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Non pinned
                                        boolean cacheFileExists = false;
                                        String localFile = itemInfo.fileName;
                                        if (cachingEnabled && owner.audioCacheService != null && localFile != null && localFile.length() > 0) {
                                            AudioCacheService audioCacheService = owner.audioCacheService;
                                            String filePath = audioCacheService.getFilePath(localFile);
                                            cacheFileExists = new File(filePath).exists();
                                        }
                                        if (cacheFileExists) {
                                            // Set pinned
                                            owner.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            // No longer exists
                                            owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Only refresh if not cancelled
            final Boolean modified = (Boolean) result;
            if (!isCancelled()) {
                // The rows are redrawn only when the scan changed an entry.
                if (modified.booleanValue() && owner.recyclerView != null) {
                    RecyclerView listView = owner.recyclerView;
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
