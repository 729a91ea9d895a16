/*
 * Shows a radio playlist in a RecyclerView with transport controls, while a bound AudioService
 * plays it and a bound AudioCacheService keeps downloaded copies. The playlist comes from one of
 * two places. Either a playlist manager service loads saved JSON or expands resource arrays and
 * replies by local broadcast, or onCreate builds the playlist from those arrays directly.
 * PlaylistManagerReceiver installs each manager result and passes it to the audio service. The
 * autoplay flags set in onCreate are used once, by playerConnection or refreshAdapter, whichever
 * first has both a playlist and a service. onStart binds the services and registers receivers, and
 * onStop reverses this and saves the playlist.
 */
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the transport buttons and, through PlaylistAdapter's two listener
 * interfaces, receives row taps and context menu requests; refreshAdapter passes this activity as
 * the adapter's first three arguments. Most state lives in fields shared between lifecycle
 * callbacks, broadcast receivers and service connections, which all run on the main thread, while
 * CacheSyncTask reads the same fields from a background thread.
 */
public class Shoutcastradio_1594226880_b093661bb8 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it, with the argument "material", whether
     * the parent activity can be reached.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
    /**
     * Runs when binding to AudioService completes, after onStart or playTrack asked for it. It
     * stores the service, marks it bound and refreshes the controls, then reconciles playlists. A
     * service with a null or empty playlist takes this one. A service holding the same playlist
     * lends its instance to the activity and the adapter. A service on another playlist is left
     * alone. Only after that does the pending autoplay run, because playTrack needs both the
     * service and the playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service object is taken from its
            // serviceRef; each later step checks audioService for null before using it.
            Shoutcastradio_1594226880_b093661bb8.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1594226880_b093661bb8.this.serviceBound = true;
            Shoutcastradio_1594226880_b093661bb8.this.updateNowPlayingUi();
            // The blink timer is restarted here because a pause that began before this activity
            // bound would otherwise show a steady time: the Paused broadcast that normally starts
            // the blink may have been sent while no receiver was registered.
            if (Shoutcastradio_1594226880_b093661bb8.this.audioService != null && Shoutcastradio_1594226880_b093661bb8.this.isCurrentPlaylistActive()) {
                AudioService.PlaybackState state = Shoutcastradio_1594226880_b093661bb8.this.audioService.getState();
                if (state == AudioService.PlaybackState.Paused && Shoutcastradio_1594226880_b093661bb8.this.blinkTimer != null) {
                    Shoutcastradio_1594226880_b093661bb8.this.blinkTimer.start();
                }
            }
            if (Shoutcastradio_1594226880_b093661bb8.this.playlist != null && Shoutcastradio_1594226880_b093661bb8.this.audioService != null) {
                Playlist p = Shoutcastradio_1594226880_b093661bb8.this.audioService.getPlaylist();
                // A null or empty service playlist means nothing is loaded there, so the service
                // takes this playlist with autoresume turned off. playerType is set to 3, the
                // value this activity sets at every hand-over in this file.
                if (p == null || p.size() == 0) {
                    Shoutcastradio_1594226880_b093661bb8.this.audioService.setPlaylist(Shoutcastradio_1594226880_b093661bb8.this.playlist);
                    Shoutcastradio_1594226880_b093661bb8.this.audioService.playerType = 3;
                    Shoutcastradio_1594226880_b093661bb8.this.audioService.setAutoResume(false);
                } else if (Shoutcastradio_1594226880_b093661bb8.this.playlist.isSameAs(p)) {
                    Shoutcastradio_1594226880_b093661bb8.this.playlist = p;
                    Shoutcastradio_1594226880_b093661bb8.this.audioService.playerType = 3;
                    Shoutcastradio_1594226880_b093661bb8.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1594226880_b093661bb8.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Auto-play runs once: the launch intent's track first, otherwise track 0 on a
                // fresh launch. Both markers are cleared so a later reconnect does not start
                // playback again. As in refreshAdapter, it plays only when the service is stopped,
                // or paused on another playlist.
                boolean playingOurPlaylist = Shoutcastradio_1594226880_b093661bb8.this.playlist.isSameAs(Shoutcastradio_1594226880_b093661bb8.this.audioService.getPlaylist());
                if (Shoutcastradio_1594226880_b093661bb8.this.autoPlayTrack >= 0) {
                    if (Shoutcastradio_1594226880_b093661bb8.this.audioService.isStopped() || (Shoutcastradio_1594226880_b093661bb8.this.audioService.isPaused() && !playingOurPlaylist)) {
                        Shoutcastradio_1594226880_b093661bb8.this.playTrack(Shoutcastradio_1594226880_b093661bb8.this.autoPlayTrack);
                    }
                    Shoutcastradio_1594226880_b093661bb8.this.autoPlayTrack = -1;
                    Shoutcastradio_1594226880_b093661bb8.this.autoPlayPending = false;
                } else if (Shoutcastradio_1594226880_b093661bb8.this.autoPlayPending) {
                    if (Shoutcastradio_1594226880_b093661bb8.this.audioService.isStopped() || (Shoutcastradio_1594226880_b093661bb8.this.audioService.isPaused() && !playingOurPlaylist)) {
                        Shoutcastradio_1594226880_b093661bb8.this.playTrack(0);
                    }
                    Shoutcastradio_1594226880_b093661bb8.this.autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared here; onStop clears both serviceBound and serviceBinding
        // after a normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Shoutcastradio_1594226880_b093661bb8.this.serviceBound = false;
        }
    };
    /**
     * Connects to the cache service that onStart binds. Once connected it selects the shared cache
     * data file, and only then starts a background load of this activity's own cache file. The
     * stored cacheService is what the context menu actions and CacheSyncTask use; when it is null,
     * those actions send intents to the service instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Shoutcastradio_1594226880_b093661bb8.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1594226880_b093661bb8.this.cacheBound = true;
            Shoutcastradio_1594226880_b093661bb8.this.cacheService.selectFile("audio_cache.dat");
            Shoutcastradio_1594226880_b093661bb8.this.cacheService.loadInBackground("Shoutcastradio_1594226880_b093661bb8_cache.dat");
        }

        // Clearing cacheBound lets the next onStart bind the cache service again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Shoutcastradio_1594226880_b093661bb8.this.cacheBound = false;
            Shoutcastradio_1594226880_b093661bb8.this.cacheBinder = null;
        }
    };
    /**
     * Each tick flips the elapsed-time text between View.VISIBLE (0) and View.INVISIBLE (4), so a
     * paused track's time flashes. INVISIBLE keeps the view's space, so the controls bar does not
     * shift. Every place that stops the timer also sets the view back to VISIBLE, since a stop can
     * fall on an invisible tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Shoutcastradio_1594226880_b093661bb8.this.timeCurrentView != null) {
                Shoutcastradio_1594226880_b093661bb8.this.timeCurrentView.setVisibility(Shoutcastradio_1594226880_b093661bb8.this.blinkVisible ? 0 : 4);
                Shoutcastradio_1594226880_b093661bb8.this.blinkVisible = !Shoutcastradio_1594226880_b093661bb8.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service once. It then reposts itself one
     * second later while the service reports playing, so the loop ends by itself after a pause or
     * stop, and updateNowPlayingUi starts it again. A position of -1 means the service has none
     * and is shown as "0:00". Without a seek bar, only the time view is updated and it carries the
     * repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Shoutcastradio_1594226880_b093661bb8.this.audioService != null) {
                if (Shoutcastradio_1594226880_b093661bb8.this.seekBar != null) {
                    int pos = Shoutcastradio_1594226880_b093661bb8.this.audioService.getPosition();
                    if (pos != -1) {
                        Shoutcastradio_1594226880_b093661bb8.this.seekBar.setProgress(pos);
                        Shoutcastradio_1594226880_b093661bb8.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Shoutcastradio_1594226880_b093661bb8.this.seekBar.setProgress(pos);
                        Shoutcastradio_1594226880_b093661bb8.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1594226880_b093661bb8.this.audioService.isPlaying()) {
                        Shoutcastradio_1594226880_b093661bb8.this.seekBar.postDelayed(Shoutcastradio_1594226880_b093661bb8.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                int pos = Shoutcastradio_1594226880_b093661bb8.this.audioService.getPosition();
                if (pos != -1) {
                    Shoutcastradio_1594226880_b093661bb8.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    Shoutcastradio_1594226880_b093661bb8.this.setTimeText("0:00");
                }
                if (Shoutcastradio_1594226880_b093661bb8.this.audioService.isPlaying()) {
                    Shoutcastradio_1594226880_b093661bb8.this.timeCurrentView.postDelayed(Shoutcastradio_1594226880_b093661bb8.this.progressUpdater, 1000);
                }
            }
        }
    };
    private int toolbarColor;
    /**
     * -1 means unset. onCreate replaces it with StationNames.getDefaultId, and both share actions
     * pass it to StationNames.getName for the fallback tagline.
     */
    int themeColor = -1;
    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;
    /**
     * These three codes serve two purposes. onContextItemSelected passes them for menu groups 1 to
     * 3, which have the same numbers. requestPermissions then uses them as request codes, which
     * onRequestPermissionsResult maps back to RingtoneManager types.
     */
    private static final int STORAGE_PERMISSION_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * The sound request in progress and its track position, each -1 when there is none. They carry
     * the request through a permission prompt or a trip to the settings screen, and are reset
     * after the grant is handled, on denial and on cancel.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until onCreate builds it or the playlist manager delivers one; after the service
     * connects it may be the same instance the service holds.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true while connected. serviceBinding marks a bind already requested, so
     * onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistLoader cacheBinder;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean playlistExpandable;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private CacheSyncTask cacheTask;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * applies it later, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefresh;
    /**
     * One-shot autoplay markers. autoPlayPending is true on a fresh launch that did not come from
     * a notification, and autoPlayTrack holds the position named by the launch intent or -1. Both
     * are cleared once used.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to remove
     * and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A single reused Toast, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Replaced by applyThemeColor before the controls are tinted; textColorAlt is derived from it.
     */
    private int textColor = -536870913;
    private int textColorAlt = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is up. It is saved so the dialog's content can be restored
     * after recreation, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether the title is
     * blanked.
     */
    private String statusText;

    // Show the user a nice description of a track.
    private String describeItem(AudioItem item) {
        // Builds the part in parentheses from whichever of artist, album and year are non-empty,
        // joined by ", ". For a title "Evening Mix" with only album "Live" set, desc becomes
        // "Evening Mix (Live)". With no title, the uri alone is used. The text is finally
        // formatted into R.string.listening_to, so a formatted string is returned even when the
        // item is null and desc stays empty.
        String desc = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                desc = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean yearOk = year != null && year.length() > 0;

                if (artistOk || albumOk || yearOk) {
                    desc = item.title + " (";
                    if (artistOk) {
                        desc = desc + artist;

                        if (albumOk) {
                            desc = desc + ", " + album;
                        }

                        if (yearOk) {
                            desc = desc + ", " + year;
                        }
                    } else if (albumOk) {
                        desc = desc + album;

                        if (yearOk) {
                            desc = desc + ", " + year;
                        }
                    } else if (yearOk) {
                        desc = desc + year;
                    }

                    desc = desc + ")";
                }
                // The uri is appended after a space only to items that have a title; the no-title
                // branch below uses the uri by itself.
                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Use the stream link, if that's all we have.
                desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    // Requests WRITE_EXTERNAL_STORAGE before setting a track as a ringtone, notification or alarm sound.
    private void requestSetSound(int reqCode, int trackIndex) {
        // The request is stored first so the permission callbacks know which sound type and track
        // to finish. If the permission is already held, the sound is set at once and the pending
        // pair is cleared. Otherwise a rationale dialog or a direct request follows, and
        // onRequestPermissionsResult finishes the work using reqCode as its request code.
        this.permissionRequestType = reqCode;
        this.permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (reqCode) {
                case STORAGE_PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestType = -1;
            this.permissionTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the user has already denied once. OK requests the permission again,
                // using the stored type as the request code. Cancel, any other button or
                // dismissing the dialog drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1594226880_b093661bb8.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Shoutcastradio_1594226880_b093661bb8.this.permissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Shoutcastradio_1594226880_b093661bb8.this.permissionRequestType = -1;
                                        Shoutcastradio_1594226880_b093661bb8.this.permissionTrackIndex = -1;
                                        break;
                                    default:
                                        Shoutcastradio_1594226880_b093661bb8.this.permissionRequestType = -1;
                                        Shoutcastradio_1594226880_b093661bb8.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Shoutcastradio_1594226880_b093661bb8.this.permissionRequestType = -1;
                                Shoutcastradio_1594226880_b093661bb8.this.permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            }
        }
    }

    // Use the playlist manager to load the playlist.
    private void startPlaylistLoad(long maxAgeMillis) {
        // Sends LOAD to the playlist manager service with the saved JSON file name and
        // maxAgeMillis as its age extra. The reply arrives as a broadcast. PLAYLIST_LOADED
        // installs the result, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call
        // expandPlaylist to rebuild the list from resources.
        Intent svcIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1594226880_b093661bb8_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226880_b093661bb8_playlist.json");
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Content of the track info dialog. It is written by loadTrackInfo or the tag lookup callback,
     * read by onPrepareDialog, and saved in onSaveInstanceState so a recreated dialog shows the
     * same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Fills in the stream details of a selected track and shows them.
    void loadTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Called from the stream lookup callbacks in onPrepareDialog. The pending lookup is
        // cleared at once, and the rest is posted to the handler, which removes the progress
        // dialog and shows the info dialog on the main thread. Album, artist and year are blanked,
        // so onPrepareDialog hides those sections.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String detail = "";

                    removeDialog(Dialog_GettingTrackInfo);

                    // The empty() instance is compared by reference. An info object that is that
                    // same instance counts as no data: the title stays the bare item title and the
                    // details section stays empty.
                    if (info != null && info != TrackMetadata.empty()) {
                        String cr = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With station title "Night" and song title "Song", trackInfoTitle is
                            // "Night", two line separators, then "Song". An empty song title
                            // leaves just "Night".
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. The details have one line each for
                        // status, current and unique listeners, peak, maximum and bitrate, with no
                        // separator after the last line.
                        detail = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + cr;
                        detail += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr;
                        detail += getString(R.string.metadata_peak_listeners, info.peakListeners) + cr;
                        detail += getString(R.string.metadata_max_listeners, info.maxListeners) + cr;
                        detail += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = detail;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // Checks if this HTML looks different than any that has been seen previously.
    volatile String lastBadHtml;
    /**
     * Returns true when html is non-null and differs from lastBadHtml. onPrepareDialog passes a
     * live stream uri here. A lookup error with code -3 or -1 stores that uri, so the next request
     * for the same stream returns false and skips the network lookup. A null uri also returns
     * false, and a different uri returns true. lastBadHtml is kept in the instance state, so this
     * memory survives recreation.
     */
    private boolean hasNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the activity's playlist and to whatever playlist the service holds,
     * which may be a different object. The mode name is then stored under "PLAYLIST_MODE" in the
     * app-wide preferences, and commit writes it synchronously. A null or empty message shows no
     * toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, except that the service gets the mode through
     * setRepeatMode instead of a field write, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Ids for showDialog: 2 is the track info dialog and 2 + 1 = 3 is the progress dialog shown
     * while its data is fetched.
     */
    private static final int Dialog_TrackInfo = 2;
    private static final int Dialog_GettingTrackInfo = Dialog_TrackInfo + 1;
    /**
     * The info lookup in flight and the track it is for. pendingTrack is saved across recreation,
     * which lets onCreate see that a lookup was under way and lets a recreated progress dialog
     * start it again. The progress dialog's cancel cancels pendingTask.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingTrack;

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener handles back or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are toggled opposite each other. Pause shows only when isPlaying is true and
     * the service's playlist is this one. If the service plays another playlist, play stays
     * visible here even though something is playing. A button not yet found is looked up first.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showingCurrentTrack = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showingCurrentTrack) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached only on Android 6.0 and later, because canWriteSystemSettings answers true below
     * that. The pending type and track are stored first. OK opens the system page for this package
     * with request code 50, and onActivityResult then rechecks the permission and, if it was
     * granted, continues into requestSetSound.
     */
    private void requestWriteSettings(int reqCode, int trackIndex) {
        this.permissionRequestType = reqCode;
        this.permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri theUri = Uri.parse("package:com.mivorio.app400450.sixty.radio");
                                goToSettings.setData(theUri);
                                startActivityForResult(goToSettings, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1594226880_b093661bb8.this.permissionRequestType = -1;
                                Shoutcastradio_1594226880_b093661bb8.this.permissionTrackIndex = -1;
                                break;
                            default:
                                Shoutcastradio_1594226880_b093661bb8.this.permissionRequestType = -1;
                                Shoutcastradio_1594226880_b093661bb8.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1594226880_b093661bb8.this.permissionRequestType = -1;
                        Shoutcastradio_1594226880_b093661bb8.this.permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Creates the Toast on first use and reuses it afterwards, so repeated messages replace each
     * other; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
     * A null TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does. The result hides the ringtone menu entry and blocks setting a
     * ringtone, while notification and alarm sounds do not depend on it.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            result = true;
        } else {
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only or absent external storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The menu may not exist yet when a load starts. Without refreshItem, the request is stored in
     * refreshSpinning and onCreateOptionsMenu shows the spinner later. With the item, the progress
     * layout is swapped in and the flag is cleared.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears refreshSpinning, so a spinner requested before the menu existed is not shown
     * afterwards.
     */
    private void hideRefreshSpinner() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Receives the audio service's local broadcasts while this activity is started. Every
     * broadcast is ignored unless the service's playlist is this activity's, so playback of
     * another playlist does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to be an exact PlaybackState name; a null or unknown
                // name throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the new track text and the pause button, stops the blink,
                    // and resets the bar and time to zero before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position, shows play and blanks the title. A title that
                    // currently reads the no_track text is kept rather than blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateNowPlayingUi, which also schedules the one-second
                    // progress loop.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the time as it is and starts the blink.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change, so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the title is not
                // already no_track, the text is blanked instead, which matches what the Stopped
                // case leaves.
                String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field,
     * gets repeat off and the shuffle mode from getPlaylistMode, and is passed to the service and
     * the list. A NOT_LOADED reply leads to expansion from resources. Expansion, whether it
     * succeeds or fails, hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, because it compares against the old
                // playlist. It is true when the service has no playlist or has one equal to what
                // this activity showed.
                boolean playingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();

                // The manager exposes its result through a static accessor; a null result leaves
                // the activity and the service unchanged.
                Playlist p = Shoutcastradio_1594226880_b093661bb8_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // syncServicePlaylist runs first, so the new list can take over the service's
                    // current position. refreshAdapter may then start autoplay, and savePlaylist
                    // sends the result back to the manager for writing.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // The service ends up on the new list whenever it was on the old one or had
                    // none.
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isCurrentPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED reply makes expandPlaylist rebuild the playlist from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the same reconciliation as PLAYLIST_LOADED but without savePlaylist,
                // because expandPlaylist already asked the manager to save after expanding. The
                // spinner started by expandPlaylist is hidden whether or not a playlist came back.
                boolean playingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist p = Shoutcastradio_1594226880_b093661bb8_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // As with the state extra, the status must be an exact PlaylistStatus name or
                    // valueOf throws. Only ERROR_EXPANDING is acted on, to stop the spinner that
                    // expandPlaylist started.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one. Both callers in this file assign playlist just before the call, so
        // the matches check compares the service's list with newPlaylist itself. If the two
        // neither match nor are the same list, the method returns and the service keeps what it
        // plays. Otherwise the new list takes the service's player state and, where it can be
        // found, its current track.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only if it points at the item the
                    // service reports as current. Otherwise that item is searched for in the new
                    // list, first by equality and then by uri. For example, a service reporting
                    // index -1 whose current item sits at position 6 of the new list gives 6. An
                    // index of -1 fails isValidIndex and leaves the new list's index as it was.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem pendingItem = audioService.getCurrentItem();
                        if (pendingItem != null) {
                            trackIndex = newPlaylist.indexOf(pendingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(pendingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, so
                // savePlaybackState later stores the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, and afterwards only swaps its playlist, then scrolls back
     * to the row saved by savePlaybackState. It returns early before onCreate has found the
     * RecyclerView. The autoplay part mirrors playerConnection. Whichever of the two first runs
     * with both a playlist and a service uses the flags, and playback starts only if the service
     * is stopped, or paused on another list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,
                    R.layout.audio_list_row_shoutcastradio_1594226880_b093661bb8));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playingOurPlaylist = false;
            if (autoPlayTrack >= 0) {
                playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playingOurPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes a placeholder playlist to the manager through its static setter, carrying the
     * path, source, modes and owner class name. It then sends EXPAND with the resource arrays for
     * files, titles, descriptions and types, and asks the manager to save after expanding. A
     * PLAYLIST_EXPANDED or ERROR_EXPANDING reply hides the spinner shown at the end.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1594226880_b093661bb8_PlaylistManager.class);
        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
        p.path = "Shoutcastradio_1594226880_b093661bb8/radio_playlist_11";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.shuffleMode = getPlaylistMode();
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.ownerClassName = getClass().getName();

        Shoutcastradio_1594226880_b093661bb8_PlaylistManager.setCurrentPlaylist(p.build());

        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594226880_b093661bb8_track_files);
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594226880_b093661bb8_track_titles);
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594226880_b093661bb8_track_descriptions);
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594226880_b093661bb8_track_types);
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226880_b093661bb8_playlist.json");
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshSpinner();
    }

    /**
     * True only when a service is set, a playlist exists and the service's playlist is the same
     * list. Receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSystemSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Sync the cache service's state with that of the playlist and the audio service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Shoutcastradio_1594226880_b093661bb8 activity;

        /**
         * Runs off the main thread and returns a Boolean saying whether any cache entry changed.
         * With a service, it reconciles each playlist item's cache entry with the pinning and
         * auto-download settings and with what the service is playing. Without a service, it only
         * reconciles pinning. Each loop stops early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean modified = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
                return false;
            }

            boolean pinningEnabled = CacheSettings.isCacheEnabled();
            boolean precacheEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean inCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() stands in for the current
                // item, so no entry here counts as current.
                AudioItem current = inCurrentPlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                int size = activity.playlist.size();
                for (int k = 0; k < size && !isCancelled(); ++k) {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrent = item.matches(current);

                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem ci = activity.cacheService.getItem(uri);
                        // A pinned entry stays pinned only while pinning is enabled and its file
                        // exists at the cache service's path; otherwise it is unpinned.
                        if (ci.pinned) {
                            if (!(pinningEnabled
                                    && activity.cacheService != null
                                    && ci.fileName != null
                                    && ci.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(ci.fileName)).exists())) {
                                activity.cacheService.setItemPinned(uri, false);
                                modified = true;
                            }
                        } else {
                            // An unpinned downloaded entry is pinned when the same conditions
                            // hold. When they do not, for example after pinning was turned off, it
                            // is reset to NONE.
                            if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (pinningEnabled
                                        && activity.cacheService != null
                                        && ci.fileName != null
                                        && ci.fileName.length() > 0
                                        && new File(activity.cacheService.getFilePath(ci.fileName)).exists()) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }

                        CacheItem.CacheState state = ci.state;
                        // With auto-download on, queued entries for downloadable, non-live items
                        // are downloaded if absent, and this does not set modified. Entries marked
                        // PLAYING or STREAMING that are not the current item become STOPPED.
                        if (precacheEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadIfAbsent(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            if (!inCurrentPlaylist || !isCurrent) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // The current item's entry is written from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused. In any other state the loop moves on,
                    // and the entry keeps whatever the reconciliation above gave it.
                    if (inCurrentPlaylist && isCurrent) {
                        AudioCacheService cache;
                        CacheItem.CacheState updatedState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cache = activity.cacheService;
                                updatedState = CacheItem.CacheState.STREAMING;
                            } else {
                                cache = activity.cacheService;
                                updatedState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            cache = activity.cacheService;
                            updatedState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        cache.setItemState(uri, updatedState);
                        modified = true;
                    }
                }
            } else {
                int size = activity.playlist.size();
                for (int k = 0; k < size && !isCancelled(); ++k) {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (!activity.cacheService.hasItem(uri)) {
                        continue;
                    }

                    CacheItem ci = activity.cacheService.getItem(uri);
                    // Pinned entries that are still valid, and entries that are not DOWNLOADED,
                    // continue without setting modified. Every path that reaches the end of this
                    // loop body has changed an entry.
                    if (ci.pinned) {
                        if (!(pinningEnabled
                                && activity.cacheService != null
                                && ci.fileName != null
                                && ci.fileName.length() > 0
                                && new File(activity.cacheService.getFilePath(ci.fileName)).exists())) {
                            activity.cacheService.setItemPinned(uri, false);
                        }
                        else
                            continue;
                    } else {
                        if (ci.state != CacheItem.CacheState.DOWNLOADED)
                            continue;
                        if (pinningEnabled
                                && activity.cacheService != null
                                && ci.fileName != null
                                && ci.fileName.length() > 0
                                && new File(activity.cacheService.getFilePath(ci.fileName)).exists()) {
                            activity.cacheService.setItemPinned(uri, true);
                        } else {
                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                    }
                    modified = true;
                }
            }

            return modified;
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * Redraws the list only when the result is true and the task was not cancelled; the result
         * is the Boolean that doInBackground returned, boxed as Object.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                if ((Boolean)result == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, and that the item is not a live stream; each failure shows its own
     * long toast. A ringtone also needs telephony, while notification and alarm sounds do not. The
     * item, the playlist's folder and the type go to SetRingtoneService, which does the work.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and caches it; later calls reuse the cached view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * App-wide preference file named by a fixed string, holding the shuffle and repeat mode names.
     * savePlaybackState uses the activity's own preference file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", MODE_PRIVATE);
    }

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
     * Sets the playlist's current index even when nothing else happens. The item comes from the
     * adapter, so recyclerView must already be set. With a service, the playlist is handed over
     * and the play action is sent through startService with the index, so playback does not depend
     * on this activity staying bound. Clearing trackTitleView makes updateNowPlayingUi fetch the
     * new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
            startService(svcIntent);

            trackTitleView = null;

            // Until the service is bound, the connection callback refreshes the controls; once it
            // is bound, they are refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is fetched only when
     * trackTitleView is null, which is why playTrack and onStop drop that reference. While
     * playing, the progress loop is scheduled one second ahead.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the playlist to save from its static current playlist, so that is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1594226880_b093661bb8_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594226880_b093661bb8_playlist.json");
        Shoutcastradio_1594226880_b093661bb8_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Names the sound type for toast text; any value other than the three RingtoneManager
     * constants throws.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Context menu groups: 1-3 set sound, 4 share, 6 track info, 11-19 playback and cache actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action, as
        // onCreateContextMenu adds them. An item with id -1 is not one of these and goes to the
        // superclass. Handled groups return true, and unknown groups fall through to the
        // superclass.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        Intent svcIntent = null;

        switch (id) {
            // For track info it is enough to store pendingTrack and show the progress dialog,
            // because onPrepareDialog for that dialog starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(pos);
                    if (selected != null) {
                        pendingTrack = selected;
                        showDialog(Dialog_GettingTrackInfo);
                    }
                }
                break;
            // Each sound type is skipped unless allowed. The write-settings permission is obtained
            // before the storage permission, and each step hands on to the next through
            // onActivityResult and requestSetSound.
            case 1:
                if (!ringtoneAllowed) {
                } else if (!canWriteSystemSettings()) {
                    requestWriteSettings(STORAGE_PERMISSION_RINGTONE, pos);
                } else {
                    requestSetSound(STORAGE_PERMISSION_RINGTONE, pos);
                }
                break;
            case 2:
                if (!notificationAllowed) {
                } else if (!canWriteSystemSettings()) {
                    requestWriteSettings(STORAGE_PERMISSION_NOTIFICATION_SOUND, pos);
                } else {
                    requestSetSound(STORAGE_PERMISSION_NOTIFICATION_SOUND, pos);
                }
                break;
            case 3:
                if (!alarmAllowed) {
                } else if (!canWriteSystemSettings()) {
                    requestWriteSettings(STORAGE_PERMISSION_ALARM_SOUND, pos);
                } else {
                    requestSetSound(STORAGE_PERMISSION_ALARM_SOUND, pos);
                }
                break;
            // Shares a plain-text description of the row's item through an ACTION_SEND intent, or
            // shows a toast when the item or the playlist is absent.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(pos);
                        if (selected != null) {
                            String message = describeItem(selected);
                            if (message.length() == 0) {
                                // Only show the tagline if there's no other description available.
                                message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            svcIntent = new Intent(Intent.ACTION_SEND);
                            svcIntent.setType("text/plain");
                            svcIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (svcIntent != null) {
                        startActivity(svcIntent);
                    }
                }
                break;
            // Play from cache applies only to downloadable, non-live items. The play request is
            // wrapped in a PendingIntent carrying the index, player type, playlist id, manager
            // action prefix, the title when present, and a second PendingIntent that reloads the
            // saved playlist. It goes to the cache service with the download, or with the DOWNLOAD
            // intent's autoplay extras when that service is not bound. Fresh request codes from
            // IdGenerator keep these PendingIntents distinct from earlier ones.
            case 11:
                // Play From Cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(pos);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int playlistId = IdGenerator.next();
                        // This local copy shadows the field for the rest of the block.
                        Playlist playlist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1594226880_b093661bb8_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1594226880_b093661bb8_PlaylistManager.createLoadIntent
                                (this, "Shoutcastradio_1594226880_b093661bb8_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                        PendingIntent playIntentPi = PendingIntent.getService(this,
                                playlistId, playIntent, 0);
                        if (playIntentPi != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playIntentPi);
                            } else {
                                svcIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI",
                                        selected.uri);
                                svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT",
                                        playIntentPi);
                                startService(svcIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download through the bound cache service, or, when that service is not
            // bound, through a DOWNLOAD intent with autoplay off. Live streams and
            // non-downloadable items are ignored.
            case 12:
                // Queue download
                if (playlist != null) {
                    AudioItem toDownload = playlist.getItem(pos);
                    if (toDownload != null && toDownload.isDownloadable() && !toDownload.type.isLiveStream()) {
                        if (cacheService == null) {
                            svcIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", toDownload.uri);
                            svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        } else {
                            cacheService.downloadIfAbsent(toDownload.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; without it this choice does nothing.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem toCancel = playlist.getItem(pos);
                    if (toCancel != null) {
                        cacheService.cancelDownload(toCancel.uri);
                    }
                }
                break;
            // Both groups start the row's track through playTrack.
            case 14:
            case 15:
                playTrack(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track on this
            // playlist, so they do not interrupt playback of another list.
            case 16:
                // Pause playback
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                // Stop playback
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // For the service's current track on this playlist, the service resets playback and
            // the cached progress is set to zero. For any other row only the cached progress is
            // reset, which needs the cache service. The list is redrawn only if something was
            // reset.
            case 18:
                // Reset playback position
                boolean done = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        done = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or, when it is not bound, through a DELETE
            // intent carrying the uri.
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem toDelete = playlist.getItem(pos);
                    if (toDelete != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(toDelete.uri);
                        } else {
                            svcIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", toDelete.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item
     * exists only when needRefresh is set. Keeping it in refreshItem lets showRefreshSpinner reach
     * it, and a spinner requested earlier is shown now. Otherwise refreshItem is set to null, so
     * later spinner requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594226880_b093661bb8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the write-settings screen's result, and checks the permission itself rather
     * than resultCode. With the permission and a pending request, the storage step follows;
     * without it, the pending request is dropped. Every request code, including this one, is also
     * passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    requestSetSound(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 when there is no
     * playlist. Previous and next go to the service when it plays this playlist; otherwise they
     * only move this playlist's index and redraw, without starting playback. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                            Shoutcastradio_1594226880_b093661bb8.this, audioService.getClass());
                    int curTrack = 0;
                    if (playlist != null) {
                        curTrack = playlist.getCurrentIndex();
                    }
                    svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", curTrack);
                    svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Shoutcastradio_1594226880_b093661bb8.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Shoutcastradio_1594226880_b093661bb8.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Shoutcastradio_1594226880_b093661bb8.this, audioService.getClass()));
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
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Shoutcastradio_1594226880_b093661bb8.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The playlist's own mode decides when there is a playlist; otherwise
                // getPlaylistMode does.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen, restores saved state, decides on autoplay and starts getting a playlist.
     * The controls are inflated into a stub, the listeners are attached, and the list gets a
     * linear layout manager. Saved values restore the info dialog's content, the title and the
     * refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594226880_b093661bb8_activity_title);

        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id rather than taking one from the
            // stub.
            placeholder.setInflatedId(View.NO_ID);
            View inflated = placeholder.inflate();
            if (inflated == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // These locals shadow the fields; they only decide the playlist load age below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean backFromNotification = false;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A launch intent can name a track to play. Autoplay of track 0 is armed only on a
            // fresh start; a recreated activity, or one opened from a notification, leaves it off.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            backFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !backFromNotification;

        // If the manager is still busy from an earlier run, no new load starts; on a fresh start
        // expandability is recomputed, and the spinner is shown if the manager is expanding.
        // Otherwise an expandable playlist is loaded from storage with the refresh item enabled,
        // and a fixed one is built straight from the resource arrays.
        boolean wasLoading = Shoutcastradio_1594226880_b093661bb8_PlaylistManager.isLoading(this);
        if (!wasLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226880_b093661bb8_track_types, R.array.Shoutcastradio_1594226880_b093661bb8_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean backgrounded = showingTrackInfo || gettingTrackInfo;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. 0 is used while a track info
                // dialog is shown or its data is being fetched.
                long maxAgeMillis = backgrounded ? 0 : 86400000;
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
                p.path = "Shoutcastradio_1594226880_b093661bb8/radio_playlist_11";
                Playlist.PlaylistExpander expander = p.fromResources(this, R.array.Shoutcastradio_1594226880_b093661bb8_track_files, R.array.Shoutcastradio_1594226880_b093661bb8_track_titles,
                        R.array.Shoutcastradio_1594226880_b093661bb8_track_descriptions, R.array.Shoutcastradio_1594226880_b093661bb8_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // refreshAdapter runs here because no load was sent to the manager, so no reply
                // will install this playlist.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594226880_b093661bb8_track_types, R.array.Shoutcastradio_1594226880_b093661bb8_track_files);
                needRefresh = playlistExpandable;
            }
            if (Shoutcastradio_1594226880_b093661bb8_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColor to read the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The progress dialog's cancel stops the running lookup and removes the dialog. The info
     * dialog's view is kept in trackInfoView for onPrepareDialog to fill, and both its OK and its
     * cancel clear showingTrackInfo, so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case Dialog_GettingTrackInfo : {
                ProgressDialog loadingDlg = new ProgressDialog(this);
                loadingDlg.setMessage(getString(R.string.getting_track_info));
                loadingDlg.setIndeterminate(true);
                loadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    }
                });
                dialog = loadingDlg;
                break;
            }
            case Dialog_TrackInfo: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            }
            default : {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels any lookup in flight and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Adds items with the row position as the item id and the action as the group id, matching
     * onContextItemSelected. The groups are 6 for track info when the item exists, 1 for ringtone
     * when allowed and the device has telephony, and 2 for notification, 3 for alarm and 4 for
     * share when each is allowed. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                contextMenu.setHeaderTitle(selected.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Play this track.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shuffle choices leave processed false, so the superclass sees them as well, and repeat
     * choices need a playlist. Share uses the service's now-playing text plus a shareable uri,
     * falls back to the playlist's current track through describeItem, and then to the tagline.
     * Refresh saves the list position and expands the playlist from resources again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share:
                String extraText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Describe the playlist's current track.
                    AudioItem currentItem = playlist.getCurrentItem();
                    extraText = describeItem(currentItem);
                }
                if (extraText.length() == 0)  {
                    // Only show the tagline if there's no other description available.
                    extraText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent svcIntent = new Intent(Intent.ACTION_SEND);
                svcIntent.setType("text/plain");
                svcIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(svcIntent);
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Shoutcastradio_1594226880_b093661bb8.this,
                            audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Dialog_TrackInfo: {
                // Each section (artist, album, year, stream details and description) hides its
                // heading, line and text when empty, and shows the text otherwise. The title falls
                // back to track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }

                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after layout, restoring the
                        // trackInfoScrollY saved by onSaveInstanceState, or 0 for a new dialog.
                        final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (a != null) {
                            a.post(new Runnable() {
                                @Override
                                public void run() {
                                    a.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case Dialog_GettingTrackInfo : {
                // Starts the lookup for pendingTrack. Live streams query stream metadata unless
                // their uri was marked bad, and other items read tags from an asset or a URL. With
                // no pending track, the progress dialog is removed.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // A stream whose uri is marked bad, or is null, skips the lookup and shows the
                    // dialog with just its title and description.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            final StreamInfoTask.ResolveListener cb = new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackMetadata info) {
                                    loadTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 keep the url in lastBadHtml, so it is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    loadTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(cb);
                            pendingTask = task;
                            task.execute(item.uri);
                            return;
                        }

                        loadTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrack = item;

                    // Shared by the asset and URL tasks: it stores the tag results and posts the
                    // dialog swap to the main thread.
                    final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            pendingTask = null;
                            pendingTrack = null;
                            // A non-empty tag title wins over the item title. Null tags leave
                            // artist, album and year empty, and the stream section is cleared for
                            // these items.
                            trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Dialog_GettingTrackInfo);
                                        showingTrackInfo = true;
                                        showDialog(Dialog_TrackInfo);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths get the playlist folder as a prefix when it is set: folder
                    // "radio" with uri "a.mp3" opens "radio/a.mp3". openFd throws for a missing
                    // asset, and the catch then drops the pending lookup and the progress dialog.
                    if (item.isAsset()) {
                        String assetName = null;
                        AssetFileDescriptor afd = null;
                        AssetInfoTask task = new AssetInfoTask(tagsCallback);
                        pendingTask = task;
                        AssetManager mgr = getAssets();
                        try {
                            assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            afd = mgr.openFd(assetName);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Dialog_GettingTrackInfo);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any item that is neither live nor an asset has its tags read from its uri.
                    UrlInfoTask task = new UrlInfoTask(tagsCallback);
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Finishes the pending sound request when the first result is a grant; a denial or an empty
     * result does nothing. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * When the screen comes back from being stopped with an expandable playlist, the manager's
     * last status picks the refresh. EXPANDED expands from resources again, SAVED reloads the file
     * with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594226880_b093661bb8_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                startPlaylistLoad(maxAgeMillis);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * The keys match those read in onCreate. The dialog's scroll offset is captured only while the
     * dialog is showing; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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

    /**
     * Binds the audio service with a START intent and binds the cache service, skipping each bind
     * already made or requested, and registers the three local receivers that are not yet
     * registered. BIND_AUTO_CREATE creates a service that is not running. The controls are then
     * refreshed from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this,
                    AudioService.class);
            svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter i =
                    new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, i);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter i =
                    new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter i =
                    new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226880_b093661bb8.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds both services and unregisters the receivers. Cached title and seek bar views
     * are dropped so they are looked up again. The blink is stopped with the time left visible,
     * and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Shoutcastradio_1594226880_b093661bb8_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        blinkTimer.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshSpinner();
    }

    /**
     * A color of -1 leaves the controls' background alone; the text color is applied in every
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1, the text color is read from the toolbar theme, and left unchanged if the theme has
     * none; any other value is used directly. textColorAlt comes from ThemeUtils.getTintColor. The
     * play, pause and stop icons get a SRC_IN color filter, which keeps each icon's shape and
     * replaces its color, and the title and time texts get the same color.
     */
    private void applyThemeColor(int displayColor) {
        if (displayColor == -1) {
            final int displayColorThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (displayColorThemeAttr != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, displayColorThemeAttr);
                displayColor = ThemeUtils.getTextColor(themeContext);
                textColor = displayColor;
            }
        } else {
            textColor = displayColor;
        }

        textColorAlt = textColor;
        final int altColorThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (altColorThemeAttr != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, altColorThemeAttr);
            textColorAlt = ThemeUtils.getTintColor(themeContext, textColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Playback state information that is only relevant within this activity.
    private void savePlaybackState() {
        // Stores the first fully visible row, with NO_POSITION (-1) becoming 0, plus the
        // playlist's player state name and current index, in the activity's own preference file;
        // restoreListPosition reads the row back.
        if (layoutManager != null) {
            int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRow == RecyclerView.NO_POSITION) {
                topRow = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topRow);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topRow);
            }
        }
    }

}
