/*
 * Shows one radio station's playlist in a list and drives playback through a bound AudioService,
 * with AudioCacheService bound alongside for cached downloads. onCreate builds the playlist
 * straight from resource arrays, or asks the playlist manager service to load or expand it.
 * onStart binds both services and registers local broadcast receivers; onServiceConnected and the
 * receivers then reconcile the activity's playlist with the service's and refresh the controls.
 * onStop saves, unbinds and unregisters. The context menu offers sharing, setting a ringtone,
 * notification or alarm sound after permission steps, and a track info dialog filled by background
 * lookups.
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

public class Shoutcastradio_1594228276_b8e2eadf97 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable hands it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
    /**
     * Starts at -1 from the constructor; onCreate replaces -1 with StationNames.getDefaultId, and
     * the share texts use it to look up a fallback station name.
     */
    int themeIndex;

    /**
     * Set only when onToolbarSwatchReady receives a header color other than -1; the music controls
     * background is painted with it.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and the Stopped and now-playing handlers compare it with R.string.no_track to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder's serviceRef on connection and cleared only in onDestroy. It can be
     * null before the first connection, so almost every playback path checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates one
     * only when the field is null, and onStop unregisters it and clears the field, so none is
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared by cacheConnection and onStop; onStart binds the cache service only while
     * this is false.
     */
    private boolean cacheBound;

    /**
     * Null until cacheConnection connects. The context menu download, cancel, delete and progress
     * actions call it directly when present and otherwise fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager, so the registered receivers only get broadcasts sent inside this
     * app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Cancelled and cleared in onStop so its background pass stops at the next item check.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info dialog's content. showTrackInfo or the file tag callback fills these fields;
     * onPrepareDialog renders them; onSaveInstanceState and onCreate carry them across recreation
     * so the dialog can reappear with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null, preparing DIALOG_GETTING_TRACK_INFO
     * starts a lookup for it. It is saved as "GettingTrackInfo", so a recreated activity restarts
     * the lookup.
     */
    AudioItem pendingItem;
    /**
     * The lookup running for pendingItem. Cancelling the progress dialog or destroying the
     * activity cancels it; each completion path clears it.
     */
    TrackInfoTask trackTask;
    /**
     * Uri of the last live stream whose lookup reported an error. isNewFailedUrl compares against
     * it, so the same stream is not queried again until a different one fails. Being volatile, a
     * write is visible to any thread that reads it.
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource arrays call for the playlist manager; it decides whether onCreate
     * loads, onRestart reloads or expands, and onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification. Once both playlist and
     * service are present, track 0 starts if the service is stopped, or paused on another
     * playlist, and the flag is then cleared.
     */
    private boolean startFromFirst;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; it stops onStart from binding a second
     * time while a connection is still pending.
     */
    private boolean bindRequested = false;
    private boolean configChanging;

    /**
     * Each capability flag gates both its menu entry in onCreateContextMenu and its handler in
     * onContextItemSelected; a selection whose flag is false does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action; when false,
     * it removes the item.
     */
    private boolean showShareAction = true;

    /**
     * Set in onCreate and read without a null check by playTrack, onClick and the receivers, so
     * those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshProgress swaps its
     * action view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner requested before the menu existed; onCreateOptionsMenu replays it, and it
     * is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * the two are the same playlist, so both then share one current index.
     */
    private Playlist playlist;
    private PlaylistLoader playerHolder;

    /**
     * These view references are looked up lazily. onStop clears seekBar and trackTitleView so they
     * are looked up again, and playTrack clears trackTitleView so updatePlaybackUi rewrites the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A request code from 1 to 3 waiting for a permission or settings result; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, holds the playlist position chosen in the context menu, which
     * startSetRingtone later uses as the item index; -1 means none.
     */
    private int pendingRingtoneType = -1;

    private PlayerType sourceType;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * accentColor tints the controls; defaultColor is derived from it by the toolbar theme in
     * applyThemeColor.
     */
    private int accentColor;
    private int defaultColor;
    /**
     * The visibility the blink runnable applies next; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * The three PERMISSION_SET codes act both as requestPermissions request codes and as the
     * setSoundType values, so onRequestPermissionsResult maps a result back to a ringtone type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Managed dialog ids for showDialog and removeDialog; they share no namespace with the
     * permission codes, so equal values do not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Written to audioService.playerType and to the PLAYER_TYPE extras on every playback request
     * made here.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Created with the activity, so it posts to the main thread's Looper and every runnable posted
     * through it may touch views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra. Whichever of onServiceConnected or
     * refreshPlaylistView first finds both playlist and service present uses it once, then resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the result can
            // still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled; updatePlaybackUi does
            // nothing unless this playlist is already the service's.
            updatePlaybackUi();
            if ((audioService != null) && isPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A paused service resumes the time display's blinking.
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance, and the adapter follows, so list highlight and playback
                    // share one current index.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service receives this activity's playlist instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoResume(false);
                }
                // Computed after the reconciliation above, so it reflects the playlist the service
                // now holds.
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // An explicit auto-play track wins over startFromFirst. Example: autoPlayTrack 4
                // with the service stopped plays track 4, then both flags clear and the return
                // skips the track-0 branch.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && (!matches))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromFirst = false;
                    return;
                }
                if (startFromFirst) {
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && (!matches))) {
                        playTrack(0);
                    }
                    startFromFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is told which cache file to use and then asked to load a second,
            // per-station file in the background, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadInBackground("Shoutcastradio_1594228276_b8e2eadf97_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playerHolder is dropped together with the cache connection.
            playerHolder = null;
        }
    };

    // Toggles the current time on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until a service is present.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time shows "0:00" and the
                    // seek bar is set to -1, which it clamps into its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // It reposts itself every 1000 ms only while the service is playing, so it
                    // stops on its own after pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * -1 in themeIndex means no station chosen yet; onCreate resolves it. sourceType keeps its
     * STREAM default until onStart reads the preference.
     */
    public Shoutcastradio_1594228276_b8e2eadf97() {
        this.themeIndex = -1;
        this.accentColor = -536870913;
        this.defaultColor = -536870913;
        this.sourceType = PlayerType.STREAM;
    }

    /**
     * Builds the share sentence for one item: the title with any non-empty album, artist and year
     * in parentheses, plus the uri when it may be shared, all placed into R.string.listening_to.
     * Example: title "Jazz", album "Live", no artist, year "1990" gives "Jazz (Live, 1990)". A
     * null item gives the sentence with an empty name.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String name = audioItem.title;
            // An empty or null title leaves only the uri, and an empty uri leaves an empty name.
            if ((name != null) && (name.length() > 0)) {
                String album = audioItem.album;
                String artistName = audioItem.artist;
                String decade = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasDecade = (decade != null) && (decade.length() > 0);

                // The parenthesis is added only when at least one part exists, and parts are
                // comma-joined in album, artist, year order.
                if (hasAlbum || hasArtist || hasDecade) {
                    String sb = name + " (";
                    if (hasAlbum) {
                        sb += album;
                        if (hasArtist) {
                            sb += ", " + artistName;
                        }
                        if (hasDecade) {
                            sb += ", " + decade;
                        }
                    } else if (hasArtist) {
                        sb += artistName;
                        if (hasDecade) {
                            sb += ", " + decade;
                        }
                    } else if (hasDecade) {
                        sb += decade;
                    }

                    name = sb + ")";
                }
                // The uri is appended after a space only for items whose uri may be shared.
                if (audioItem.hasShareableUri()) {
                    title = (name.length() > 0 ? name + " " : name) + audioItem.uri;
                } else {
                    title = name;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Starts setting a ringtone, notification or alarm sound for a playlist position. Both
     * arguments are stored first so the permission dialog, onRequestPermissionsResult and
     * onActivityResult can resume the same request. If storage write permission is already
     * granted, the work starts at once and the pending values clear.
     */
    private void setSoundWithPermission(int setSoundType, int ringtoneType) {
        pendingRequestCode = setSoundType;
        pendingRingtoneType = ringtoneType;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage write
        // permission is missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, the explanation dialog comes first and only
            // its OK button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is the negative (Cancel) button and -1 the positive (OK)
                                // button; any other answer clears the pending request just like
                                // Cancel does.
                                switch (which) {
                                    case -2:
                                    {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    }

                                    // The stored code is used as the request code, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // asked for.
                                    case -1:
                                    {
                                        ActivityCompat.requestPermissions(Shoutcastradio_1594228276_b8e2eadf97.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    }

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    }

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: the request goes out directly. The pending values stay set for
            // onRequestPermissionsResult, which clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setSoundType);
            return;
        } else {
            // Maps the request code to the RingtoneManager type; the stored position passes
            // through as the item index.
            switch (setSoundType) {
                case PERMISSION_SET_RINGTONE:
                {
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_SET_NOTIFICATION_SOUND:
                {
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_SET_ALARM_SOUND:
                {
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager service to load this station's saved playlist JSON, accepting it
     * only if younger than maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594228276_b8e2eadf97_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Completes a lookup: clears the task fields at once, then on the main thread swaps the
     * progress dialog for the track info dialog. The metadata's song title, status and listener
     * counts fill the stream section; otherwise only title and description show.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        trackTask = null;
        pendingItem = null;
        // The rest is posted, so the dialog swap runs on the main thread even when this is called
        // from a lookup callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfoText;
                    // Compared by reference with TrackMetadata.empty(); with null or that instance
                    // the stream section stays empty and onPrepareDialog hides it.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        String title = audioItem.title;
                        // The current song goes under the item title, separated by a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            title += lineBreak + lineBreak + metadata.getSongTitle();
                        }
                        trackInfoTitle = title;
                        trackInfoText = "";
                        // A non-zero status reads as online and zero as offline; listener counts
                        // and bitrate follow, one per line.
                        trackInfoText += getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoText += lineBreak;
                        trackInfoText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoText += lineBreak;
                        trackInfoText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoText += lineBreak;
                        trackInfoText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoText += lineBreak;
                        trackInfoText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoText = "";
                        trackInfoTitle = audioItem.title;
                    }

                    // Stream metadata has no artist, album or year, so those fields are emptied
                    // and their sections hidden; the scroll offset restarts at the top.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and, separately, on the service's playlist,
     * since the two can be different objects. The mode's enum name is stored under "PLAYLIST_MODE"
     * with a synchronous commit, and a non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service's playlist is only reachable while a service reference exists.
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except that the service is updated
     * through its own setRepeatMode and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so each caller switches on the button value it receives;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.
                Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The argument says whether the service is playing. The pause button shows, and play hides,
     * only when it is playing and this activity's playlist is the service's; in every other case
     * play shows and pause hides, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean hidePlay = z && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise checks that
     * the file exists at the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl; while no stream has failed yet,
     * every non-null uri counts as new.
     */
    private boolean isNewFailedUrl(String sourceUrl) {
        return (sourceUrl != null) && (!sourceUrl.equals(lastFailedUrl));
    }

    /**
     * Used when the system setting cannot be written yet. On OK it opens the system write-settings
     * screen for result code PERMISSION_WRITE_SETTINGS, and onActivityResult resumes the stored
     * request; Cancel or dismissal clears it.
     */
    private void showWriteSettingsDialog(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            }

                            case -1:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The data uri names the package whose write-settings entry the
                                // screen should open.
                                intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                return;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. The service's current track
     * position and player state carry over, unless the service is busy with an unrelated playlist,
     * in which case nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // With no service playlist, the new one is handed over as it is.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The index work below is skipped when the service's playlist still matches the
                // activity's old one; only the player state is copied then.
                if (!current.matches(playlist)) {
                    // The service is on some other playlist, so it is left alone.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused unless it is -1 or no longer points at the
                    // item being played. Example: the playing item sat at index 3 and the new list
                    // has it at 5; indexOf, or the uri lookup as a fallback, finds 5.
                    int currentIndex = current.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))) {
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
                    // An index outside the new list, such as -1 when the item was not found,
                    // leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the new playlist reports the same state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused;
     * setText then show replaces whatever it showed before.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int i) {
        // -1 means no color was supplied: the text color of the toolbar theme becomes the accent.
        // When that theme attribute is absent, the previous accent stays.
        if (i == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = i;
            }
        } else {
            this.accentColor = i;
        }
        // defaultColor falls back to the accent and is replaced by the theme's tint color for that
        // accent when the toolbar theme exists.
        defaultColor = this.accentColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            defaultColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), this.accentColor);
        }
        // Views are looked up into locals here, so the cached view fields are neither used nor
        // changed.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its color with the accent.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that it is not a live stream, and that a ringtone is only set on a phone.
     * Only then is the item, its folder and the type sent to SetRingtoneService; each failed check
     * shows its own toast instead.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid index leaves the item null and ends in the could-not-get-item toast below.
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
            // Live streams cannot be set, whichever sound type is asked for.
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Notification and alarm sounds are allowed on any device; ringtones need a telephony
            // radio.
            if (isGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                // The item itself goes in the extra, so the service works from this snapshot even
                // if the list changes afterwards.
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                svcIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svcIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svcIntent);
                return;
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Starts the track at index through the service. The activity's playlist moves to that index
     * first, the item is read from the adapter, and the playlist is handed to the service before
     * the play intent goes out. Without an adapter item or a service, only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must exist here; the item is read through the adapter rather than the
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((AudioItem) adapter.getItem(index)) : null;
        if ((audioItem != null) && (audioService != null)) {

            // Handing the playlist over before the play intent keeps the service and the intent's
            // index on the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoResume(false);

            // The request goes through startService so the service keeps running beyond the
            // binding; the track index travels in the extra.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and write the
            // new now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
                return;
            }
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // finishes the UI update.
            bindRequested = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Records the title in statusText even when the view cannot be found, so it is still saved
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * "Radio" lowercased plus "_event" always gives "radio_event", so the null checks at the call
     * sites always pass.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild this station's playlist from the resource arrays and
     * save it afterwards. A playlist built from the expander is published to the manager before
     * the service intent goes out. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.class);

        // Repeat is always OFF for a rebuilt playlist; the shuffle mode comes from getShuffleMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594228276_b8e2eadf97/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Published before startService, so the manager's current playlist is already set when the
        // EXPAND request is sent.
        Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594228276_b8e2eadf97_track_files);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594228276_b8e2eadf97_track_titles);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594228276_b8e2eadf97_track_descriptions);
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594228276_b8e2eadf97_track_types);

        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594228276_b8e2eadf97_playlist.json");
        // Asks the manager to write the result to the JSON file, so the next loadPlaylist can find
        // it.
        serviceIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // When the menu is not built yet, the spinner is only remembered in progressPending.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: builds the adapter on first use, otherwise swaps in the
     * playlist, then restores the saved scroll position. With a service present it also applies a
     * pending auto-play track or the start-from-first rule, the same decision onServiceConnected
     * makes.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its item-click and context-menu listener, along with
        // the station's row layout.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1594228276_b8e2eadf97);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible row saved by saveListState.
        restoreScrollPosition();

        // Nothing more happens without a service; onServiceConnected makes the same decision once
        // it connects.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!matches))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!matches))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startFromFirst = false;
        }
    }

    /**
     * A fixed, named preferences file rather than the activity's own getPreferences, so the
     * shuffle and repeat modes are kept apart from the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The preset mode always applies; the fallbacks are only used without one.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to 0, and scrolls
     * there; it does nothing before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Example: saveListState stored 7 when row 7 was the first fully visible one, so the
            // list reopens at row 7.
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its player state name and
     * current index, with a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, such as an empty list or a row
            // taller than the screen; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * After the timer stops, the time view is forced visible so it cannot stay hidden at an off
     * phase of the blink.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a service reference whose playlist isSameAs this activity's. Receivers and
     * control updates are skipped while it is false, so another station's playback does not drive
     * these controls.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, changing system settings needs the user's grant through the settings screen;
     * on older versions it is always reported as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Zeroes the seek bar if one can be found and resets the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing telephony manager counts as a phone; otherwise any phone type other than NONE
     * does.
     */
    private boolean isGsmPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Compares the external storage state with the "mounted" state string.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and nothing is
     * left pending. Without it, progressPending is set so onCreateOptionsMenu shows the spinner
     * once the menu exists.
     */
    private void showRefreshProgress() {
        boolean isActionReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            isActionReady = false;
        } else {
            isActionReady = true;
        }
        progressPending = isActionReady;
    }

    /**
     * Clears the action view and any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Refreshes title, time and play/pause buttons from the service, only while this playlist is
     * the active one. The title is rewritten only when the cached title view is null, as after
     * playTrack or onStop. Playback in progress also schedules progressUpdater one second later.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlaylistActive())) {
            // Without a current track only the time resets, to "0:00".
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist to the manager and asks it to save it to this station's
     * JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594228276_b8e2eadf97_playlist.json");
        Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Row taps start that track. Negative positions, such as NO_POSITION from a row being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = getAnalyticsEventName();
        if (event != null) {
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for one row. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share; invalid positions get no menu items at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the position holds an item; the header then
                // shows its title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, matching the check in
            // startSetRingtone.
            if (canSetRingtone && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594228276_b8e2eadf97_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, the sound request restarts with the stored code and position; otherwise the
     * pending values clear. Every result is then passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
            {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop send the service's own action intents;
     * previous and next go through the service only when this playlist is active, otherwise they
     * just move this playlist's index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        String message;
        if (view != null) {
            int id = view.getId();
            // Nothing happens for the transport buttons until a service reference exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Playlist and player type are set on the service before it is asked to play,
                    // so playback starts from this station's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index, or 0 without a playlist, selects the track.
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(intent);
                    message = getAnalyticsEventName();
                    if (message != null) {
                        message = getActivityTitleForAnalytics();
                    }
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this playlist is not the service's, only its current index moves and the
                // list redraws to move the highlight; nothing starts playing.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; SEQUENTIAL switches
                // to SHUFFLE.
                if (((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first press always selects
                // ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                    {
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu put the row position into the item id and the action into the group
        // id.
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        String text;

        // Handled groups return true at the end even when their capability flag blocked the
        // action.
        switch (item.getGroupId()) {
            case 1:
            {
                // Each sound group takes the write-settings step first when it is not yet allowed,
                // then the storage permission step in setSoundWithPermission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_RINGTONE, position);
                    } else {
                        showWriteSettingsDialog(PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case 2:
            {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                    } else {
                        showWriteSettingsDialog(PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case 3:
            {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_ALARM_SOUND, position);
                    } else {
                        showWriteSettingsDialog(PERMISSION_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case 4:
            {
                if (canShare) {
                    // Share sends the describeItem sentence as plain text; the station name
                    // fallback is used only when that text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // The fetch starts in onPrepareDialog for the progress dialog, which reads
            // pendingItem.
            case 6:
            {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Group 11 downloads a downloadable, non-live item and plays it when the download
            // ends. The play request is wrapped in a PendingIntent that the cache service can fire
            // later.
            case 11:
            {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream())) {
                        // A fresh request code keeps this PendingIntent apart from those made for
                        // other downloads, which would otherwise match and be reused.
                        int rtpCode = IdGenerator.next();
                        Playlist service = playlist;
                        String title = audioItem.title;

                        // The play intent names the track index, player type, playlist id, manager
                        // action prefix and, when non-empty, the title.
                        Intent sourceIntent =
                                new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
                                        (Uri)null, this, AudioService.class);
                        sourceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
                        sourceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        if (service != null) {
                            sourceIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", service.id);
                        }

                        sourceIntent.putExtra(
                                "com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            sourceIntent.putExtra(
                                    "com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                        }

                        // A second PendingIntent wraps the manager's load intent for this
                        // station's playlist file and travels inside the play intent.
                        Intent loadIntent = Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.createLoadIntent(
                                this, "Shoutcastradio_1594228276_b8e2eadf97_playlist.json");
                        PendingIntent playlistIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        sourceIntent.putExtra(
                                "com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                playlistIntent);

                        PendingIntent autoplayIntent = PendingIntent.
                                getService(this, rtpCode, sourceIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            text = getAnalyticsEventName();
                            if (text != null) {
                                getActivityTitleForAnalytics();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without auto-play, again falling back to an intent while the
            // cache service is unbound.
            case 12:
            {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream())) {
                        Intent intent = null;
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
            {
                if (playlist != null) {
                    if (cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached copy, directly or through a DELETE intent.
            case 19:
            {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent = null;
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
            {
                playTrack(position);
                text = getAnalyticsEventName();
                if (text != null) {
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Pause (16) and stop (17) act only when the row is the current item of the playlist
            // the service is playing.
            case 16:
            {
                if (audioService != null) {
                    boolean isActiveItem = false;
                    if (playlist != null) {
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistMatches) {
                            isActiveItem = playlist.isCurrentIndex(position);
                            if (isActiveItem) {
                                audioService.playerType = PLAYER_TYPE_STREAM;
                                audioService.setAutoResume(false);
                                Intent intent =
                                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null) {
                    boolean isActiveItem = false;
                    if (playlist != null) {
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                        if (playlistMatches) {
                            isActiveItem = playlist.isCurrentIndex(position);
                            if (isActiveItem) {
                                audioService.playerType = PLAYER_TYPE_STREAM;
                                audioService.setAutoResume(false);
                                Intent intent =
                                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Group 18 resets progress to 0. The playing item also has its playback reset; any
            // other item needs the cache service. The list redraws when something was reset.
            case 18:
            {
                boolean isActiveItem = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistMatches) {
                        isActiveItem = playlist.isCurrentIndex(position);
                    }
                    if (isActiveItem) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        isActiveItem = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        isActiveItem = true;
                    }
                    if (isActiveItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }

        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated and the buttons wired, the list set up, saved
     * dialog and menu state restored, launch extras read, and only then is the playlist loaded, or
     * built and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594228276_b8e2eadf97_activity_title);

        // The controls layout is swapped into the stub before any control is looked up, since the
        // buttons live in that layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
            viewStub.setInflatedId(-1);
            View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is found once and routed to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list needs fixed-size rows and a vertical linear layout; the layout manager is kept
        // for saving and restoring the scroll position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeIndex is -1 until resolved here to the default station id.
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultId(this);
        }

        boolean showTrackInfo = false;

        // Restores the dialog and menu state saved in onSaveInstanceState; a restored pendingItem
        // also counts as showing track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;

            // The key name must match the one written in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is written to the view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher sets it true; recreation or a launch from the
        // notification leaves it false.
        startFromFirst = (savedInstanceState == null) && (!isNotification);

        // While the manager is already loading or expanding, no new request starts; its broadcast
        // will deliver the playlist.
        if (Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh start recomputes the expandable and refresh flags; after recreation
            // they came from the saved state.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1594228276_b8e2eadf97_track_types,
                        R.array.Shoutcastradio_1594228276_b8e2eadf97_track_files);
            }
            // A running expansion gets its spinner back.
            if (Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // manager must build the list.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Shoutcastradio_1594228276_b8e2eadf97_track_types,
                    R.array.Shoutcastradio_1594228276_b8e2eadf97_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // The saved playlist is accepted if younger than 86400000 ms, which is 24 hours.
                // While a track info dialog is shown or pending, the age is 0.
                long maxAge = (showingTrackInfo || showTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // repeat OFF and shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594228276_b8e2eadf97/radio_playlist_14";
                Playlist.PlaylistExpander assetExpander = expander.fromResources(
                        this,
                        R.array.Shoutcastradio_1594228276_b8e2eadf97_track_files,
                        R.array.Shoutcastradio_1594228276_b8e2eadf97_track_titles,
                        R.array.Shoutcastradio_1594228276_b8e2eadf97_track_descriptions,
                        R.array.Shoutcastradio_1594228276_b8e2eadf97_track_types);
                assetExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                assetExpander.shuffleMode = getShuffleMode();
                assetExpander.repeatMode = Playlist.RepeatMode.OFF;
                assetExpander.ownerClassName = getClass().getName();
                playlist = assetExpander.build();
                refreshPlaylistView();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // The rotation at creation time is recorded in displayRotation.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor take the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs. The framework keeps each one until removeDialog, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not shown
                        // again after recreation.
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            }
            // An indeterminate spinner; its cancel listener aborts the running lookup.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog tmpDialog = new ProgressDialog(this);
                tmpDialog.setMessage(getString(R.string.getting_track_info));
                tmpDialog.setIndeterminate(true);
                // Without a running lookup, cancelling only dismisses the dialog.
                tmpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = tmpDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(which);
            }
        }

        return dialog;
    }

    /**
     * Adds the options menu: the share item shows as an action or is removed, and the refresh item
     * is kept only while needsRefresh holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that refreshItem is set.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Clearing refreshItem makes later showRefreshProgress calls only set progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load fills the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the pending item and service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and rebuilds the playlist; the
     * repeat items need a playlist; stop sends the service's stop action; share builds text from
     * the now-playing state. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionHandled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first, so refreshPlaylistView scrolls back to it once
                // the rebuilt playlist arrives.
                saveListState();
                expandPlaylist();

                String event = getAnalyticsEventName();
                if (event != null) {
                    event = getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isActionHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isActionHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isActionHandled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isActionHandled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isActionHandled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isActionHandled = true;
                break;
            }
            // Builds the share text from the service's now-playing text, adding the item's uri if
            // it may be shared; without a current track it describes this playlist's current item
            // instead.
            case R.id.share:
            {
                Intent intent = null;
                String text = "";
                String title;
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    // The R.string.no_track placeholder is not quoted as a song.
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: now playing "Song A" with a shareable uri gives the listening_to
                    // sentence for "Song A", a space, then the uri.
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // An index of -1 means no current item, and the text stays empty.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the station name from themeIndex.
                if (text.length() == 0) {
                    text = (getString(R.string.listening_to,
                            StationNames.getName(this, themeIndex)));
                }

                intent = new Intent("android.intent.action.SEND");
                title = "text/plain";
                intent.setType(title);
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);

                isActionHandled = true;
                break;
            }
            default:
                isActionHandled = false;
        }

        if (isActionHandled || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The scroll position is saved on every pause; configChanging is reset here.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Fills a managed dialog before each show. For track info, each section shows its heading,
     * divider and text only when its text is non-empty and hides all three otherwise. For the
     * progress dialog, it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog mainDialog) {
        super.onPrepareDialog(which, mainDialog);

        ScrollView scrollView;
        int visibility;
        TextView textView;
        View lineView;
        View headingView;
        // Only filled while showingTrackInfo holds and the view was inflated.
        if (which == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title falls back to R.string.track_has_no_title.
                        String trackTitle = trackInfoTitle;
                        if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackTitle);
                    }

                    // Artist, album, year, stream status and description repeat the same
                    // show-or-hide pattern with their own view ids.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            visibility = View.VISIBLE;
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the dialog lays out its content.
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (which == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item there is nothing to fetch, and the progress dialog is removed
            // in the branch at the end.
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                // Live streams are looked up with StreamInfoTask; files go through the tag readers
                // further down.
                if (audioItem.type.isLiveStream()) {
                    // A uri equal to lastFailedUrl skips the network and shows only title and
                    // description.
                    if (isNewFailedUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        // Both callbacks post to the handler, so the dialog work runs on the main
                        // thread.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new StreamInfoTask.ResolveListener() {
                                    @Override
                                    public final void onResolved(final TrackMetadata metadata) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    showTrackInfo(audioItem, metadata);
                                                }
                                            });
                                        }
                                    }

                                    // On error the uri becomes lastFailedUrl, the progress dialog
                                    // goes and a toast explains.
                                    @Override
                                    public final void onError(final String url, final int code) {
                                        if (handler != null) {

                                            handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    trackTask = null;
                                                    pendingItem = null;
                                                    if (isNewFailedUrl(audioItem.uri)) {
                                                        lastFailedUrl = audioItem.uri;
                                                    }
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    Toast.makeText(Shoutcastradio_1594228276_b8e2eadf97.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                });
                        trackTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // Reached when this stream already failed: the empty metadata makes
                    // showTrackInfo hide the stream section.
                    showTrackInfo(audioItem, TrackMetadata.empty());
                } else {
                    // File items use a TrackInfoCallback shared by the url and asset readers.
                    pendingItem = audioItem;
                    TrackInfoCallback trackInfoListener =
                            new TrackInfoCallback() {
                                @Override
                                public final void onTrackInfo(final TrackInfo trackInfo) {
                                    // A null result is reported through onError with the
                                    // could-not-get-info text.
                                    if (trackInfo == null) {
                                        // The file could not be opened or read.
                                        onError(getString(R.string.unable_to_get_track_info));
                                        return;
                                    }
                                    // Success is posted to the main thread, where it replaces the
                                    // progress dialog with the filled track info dialog.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // A file's tags fill artist, album and year; it has no Shoutcast status.
                                                trackTask = null;
                                                pendingItem = null;
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle = audioItem.title;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoYear = trackInfo.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                                // Clears the lookup state, removes the progress dialog and shows
                                // the message, on the main thread.
                                private void onError(final String message) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                trackTask = null;
                                                pendingItem = null;
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(Shoutcastradio_1594228276_b8e2eadf97.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                    // Non-asset items are read from their uri; assets are opened from the app's
                    // assets.
                    if (!audioItem.isAsset()) {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoListener);
                        trackTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackTask = assetInfoTask;
                        try {
                            // The asset path is the playlist folder plus "/" plus the uri, or just
                            // the uri when the folder is null or empty.
                            String source = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                source = folder + "/" + source;
                            }
                            // openFd throws IOException, caught below, when the asset is missing
                            // or cannot be opened as a file descriptor.
                            assetInfoTask.execute(getAssets().openFd(source));
                        } catch (IOException e) {
                            // On failure the dialog still shows the item's title and description
                            // through the empty-metadata path.
                            e.printStackTrace();
                            trackTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (handler != null) {
                // The removal is posted, so it runs after this prepare call has returned.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a sound request after the storage permission answer. A grant starts it with the
     * stored position as index; a denial does nothing. Every outcome clears the pending values
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(
            int permissionRequestCode, String[] permissions, int[] grantResults) {
        switch (permissionRequestCode) {
            case PERMISSION_SET_RINGTONE:
            {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes not raised by this activity go to the superclass.
            default:
            {
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;

    }

    /**
     * When the activity returns from the background with an expandable playlist, it refreshes it
     * from the manager's status: EXPANDED repeats the expansion and SAVED reloads the file with
     * the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus =
                    Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Sets configChanging before the superclass hands over its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu state that onCreate reads back. The track info scroll
     * offset is read live from the dialog and written only while it is showing, so otherwise the
     * restored offset defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved only when present, since onCreate treats any restored
        // item as a lookup to restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers and refreshes the
     * controls. The matching teardown is in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // sourceType is re-read from the preference on each start.
        sourceType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent startIntent =
                    new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver the
            // START action to onStartCommand.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; cacheConnection then tells it
        // which files to use.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts cover state, now-playing text, position, track change and errors.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        // SetRingtoneService reports success or error on these two actions.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager reports load, failed load, save, expansion and error on this
        // station's own action names.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the new binding connects, using whatever service reference the activity
        // still holds; onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops cached views, stops the
     * blinking with the time visible and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is busy saving or expanding.
        if ((playlistExpandable) && (!Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and its field cleared, which lets onStart register a fresh
        // one.
        if (audioReceiver != null) {
            broadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // The time view is made visible again after stopping, so it cannot stay hidden.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The spinner is hidden and any pending spinner request dropped.
        hideRefreshProgress();
    }

    /**
     * Applies the toolbar palette: a header color other than -1 paints the music controls
     * background, and the body text color becomes the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int bodyTextColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // bodyTextColor may be -1, which makes applyThemeColor derive the accent from the theme.
        applyThemeColor(bodyTextColor);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's and is synced with the service, a failed load triggers expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // For a loaded playlist: adopt it with repeat OFF and the current shuffle mode, sync
            // the service, redraw, save it back, and refresh the controls.
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as on this station
                // when it has no playlist or holds the previous one.
                boolean isPlaylistActive = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // The manager's published playlist; a null one leaves everything unchanged.
                Playlist p = Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync comes before redrawing, so the service's current index is already
                    // carried into the new list when the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    // A service that was on this station, or had no playlist, gets the new
                    // instance.
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlaylistActive()) &&
                            ((audioService.getState() == AudioService.PlaybackState.Paused))) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, without saving, since the expand request
                // asked the manager to save; the spinner is hidden at the end.
                boolean isPlaylistActive = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                Playlist p = Shoutcastradio_1594228276_b8e2eadf97_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Among error statuses only ERROR_EXPANDING needs handling, by hiding the spinner;
                // valueOf throws on an unknown status name.
                if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228276_b8e2eadf97.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                            {
                                hideRefreshProgress();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, only while this playlist is the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another station's playback are ignored.
            if (!isPlaylistActive()) {
                return;
            }

            String nowPlayingText;
            String errorText;
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {

                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE"));
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the time.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already is the no-track text.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the progress updates.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the time blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }

                int seekPosition = intent.getIntExtra(
                        "com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(seekPosition));

            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track text. A non-empty text is blanked
                // while the service is stopped and the title is not already the no-track text.
                nowPlayingText = intent.getStringExtra(
                        "com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling; errors replace the title with their message when
                // one is given.
                if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                    errorText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground reads its fields
         * directly from the background thread.
         */
        Shoutcastradio_1594228276_b8e2eadf97 host;

        /**
         * Walks the playlist and returns whether any cache entry changed: pins track whether the
         * cached file still exists, queued items may start downloading, and the current item's
         * state follows the player.
         */
        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            Playlist currentPlaylist = host.playlist;
            boolean modified = false;

            // Nothing is checked without both a playlist and a cache service.
            if ((currentPlaylist != null) && (host.cacheService != null)) {
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // Decides whether the service's current item belongs to this playlist.
                    boolean isActivePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // The placeholder is only compared when isActivePlaylist is true, so its value
                    // never decides anything.
                    AudioItem currentItem = isActivePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int itemCount = 0; itemCount < count && !isCancelled(); itemCount++) {
                        AudioItem audioItem = host.playlist.getItem(itemCount);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            // Only items the cache service knows about are reconciled.
                            if (host.cacheService.hasItem(url)) {
                                CacheItem item = host.cacheService.getItem(url);
                                // A pin is dropped when storage is unavailable or the file has
                                // gone; an unpinned DOWNLOADED entry is pinned when its file
                                // exists, otherwise reset to NONE.
                                if (item.pinned) {
                                    if (!(storageReady && host.isCachedFileAvailable(item.fileName))) {
                                        host.cacheService.setItemPinned(url, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && host.isCachedFileAvailable(item.fileName)) {
                                        host.cacheService.setItemPinned(url, true);
                                    } else {
                                        host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // The state is read from the item fetched before the updates
                                // above.
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.cacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // active current one is reset to STOPPED.
                                    host.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The active current item gets STREAMING or PLAYING from the player,
                            // or PAUSED; any other player state leaves it unchanged.
                            if (isActivePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.cacheService.setItemState(url, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run.
                    int count = host.playlist.size();
                    for (int itemCount = 0; itemCount < count && !isCancelled(); itemCount++) {
                        AudioItem audioItem = host.playlist.getItem(itemCount);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (host.cacheService.hasItem(url)) {
                                CacheItem item = host.cacheService.getItem(url);
                                if (item.pinned) {
                                    if (storageReady && host.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    host.cacheService.setItemPinned(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && host.isCachedFileAvailable(item.fileName)) {
                                        host.cacheService.setItemPinned(url, true);
                                    } else {
                                        host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            // The flag becomes the result that onPostExecute receives.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list redraws only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean modified = (Boolean)object;

            if ((!isCancelled()) && modified && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
