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
 * A stream activity.
 */
public class Shoutcastradio_1594228212_4e6d5e42fe extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it,
     * with the key "material", whether the parent screen can be reached.
     */
    static private MivorioActivity.ParentActivityChecker navHelper = new MivorioActivity.ParentActivityChecker();
    /**
     * Set by onToolbarSwatchReady whenever it gets an icon color other than -1, and painted there
     * as the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet. It is
     * saved in instance state and compared against the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    /**
     * Its adapter is created once by refreshList and then cast to PlaylistAdapter by playTrack and
     * the service callback, so any other adapter type set here would fail those casts.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. It can be replaced by the service's instance when both are
     * isSameAs, so that the activity and the service share one object and one current index.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Set when the cache service connects. While it is null, the download and delete actions fall
     * back to sending AudioCacheService intents through startService instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultId. The share actions later
     * pass it to StationNames.getName to build fallback text.
     */
    int accentColor = -1;
    /**
     * Pending action type, 1, 2 or 3 for ringtone, notification or alarm, kept across the
     * permission dialogs and the system settings screen. -1 means nothing is pending, and every
     * outcome path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode, used once the permission result
     * arrives; -1 when nothing is pending.
     */
    private int pendingRequestArg = -1;
    private SeekBar seekBar;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * True while the track-info dialog (id 2) should be shown. onPrepareDialog fills that dialog's
     * views only when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose details dialog 3 is fetching. It is saved as a Parcelable, so after recreation
     * the prepare step for dialog 3 starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * These six strings are the content of dialog 2; showTrackInfo sets them, onPrepareDialog
     * shows them, and they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Starting colors that applyToolbarTheme overwrites; toolbarThemeColor keeps this value only
     * if no theme color is ever resolved.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * serviceBound and cacheBound track live connections so onStop unbinds only what is bound.
     * bindPending stops onStart from issuing a second audio bind while the first has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected: ringtone,
     * notification and alarm entries start disabled and sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning share to the action bar and removing it from
     * the menu.
     */
    private boolean showShareAction = true;

    /**
     * Uri of the last live stream whose status lookup returned no metadata. isNewBadHtml compares
     * against it so that a repeat request for that stream skips the network task. Volatile so a
     * write made from a task callback is seen by later reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Whether the resource arrays describe a playlist that the PlaylistManager must load or
     * expand, rather than one built directly in onCreate. It is saved across recreation and also
     * gates onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared after the
     * first auto-play attempt, whether or not that attempt started playback.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then applies the spinner.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Toggle state for the blinking time label while playback is paused.
     */
    private boolean trackTitleVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; dialog work from fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent, -1 for none. Whichever of the service callback or
     * refreshList first has both a playlist and a service uses it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the link to AudioService: on connect it syncs the UI, hands over or adopts the
     * playlist, and runs the one-time auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; the checks below allow
            // it to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff, so it updates the UI only if the service already
            // held this screen's playlist.
            syncPlayerState();
            // A paused track on this playlist resumes the blinking time display that marks the
            // paused state.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // An empty service gets this activity's playlist. A service already holding an
                // isSameAs list keeps its own instance, and the activity and adapter switch to it
                // so both work on the same object and current index.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcList);
                    }
                }
                // Evaluated after the handoff, so it reflects the playlist the service holds now.
                boolean serviceIsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; a paused track on this playlist is left alone. For example, with
                // autoPlayTrack 2 and the service paused on another list, track 2 plays; either
                // way both flags are cleared so it runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !serviceIsCurrentPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !serviceIsCurrentPlaylist))
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Caches the bound service, then selects its audio cache file and starts loading this
            // screen's own cache file in the background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594228212_4e6d5e42fe_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the loader reference together with the connection.
            playlistLoader = null;
        }
    };

    /**
     * While started, toggles the time label between visible and invisible on each tick to mark a
     * paused track. It is started on Paused and stopped on Playing, Preparing, Stopped and in
     * onStop, and each stop path sets the label back to visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Uses the flag before flipping it, so ticks alternate: visible, then invisible,
                // then visible, and so on.
                timeCurrentView.setVisibility(trackTitleVisible ? View.VISIBLE : View.INVISIBLE);
                trackTitleVisible = !trackTitleVisible;
            }
        }
    });

    /**
     * Pulls the playback position from the service and shows it on the seek bar and as text. It
     * reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
     * the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the text shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Uses the seek bar's message queue when a seek bar is present, and the
                        // time label's queue otherwise.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. A titled item becomes "title (parts)" with only the
     * non-empty artist, album and year, joined by ", ". An untitled item falls back to its uri.
     * The result is passed through the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one part exists. For example, title
                // "Jazz", no artist, album "Live" and year "1999" give "Jazz (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String display = title + " (";
                    if (hasArtist) {
                        display += artist;
                        if (hasAlbum)
                            display += ", " + album;
                        if (hasYear)
                            display += ", " + year;
                    } else if (hasAlbum) {
                        display += album;
                        if (hasYear)
                            display += ", " + year;
                    } else if (hasYear) {
                        display += year;
                    }
                    display += ")";
                    title = display;
                }
                // Items with a shareable uri get it appended after a space, giving for example
                // "Jazz (Live, 1999) " followed by the uri.
                title = item.hasShareableUri() ? ((title.length() > 0 ? title + " " : title) + item.uri) : title;
                msg = title;
            } else {
                // Without a title the uri alone is used; with neither, msg stays "" and only the
                // format string remains.
                String file = item.uri;
                if (file != null && file.length() > 0)
                    msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Records the action type and position, then checks WRITE_EXTERNAL_STORAGE. If it is granted,
     * the ringtone action runs at once. Otherwise the system request is started, after a rationale
     * dialog when one is due, and onRequestPermissionsResult finishes the action using the same
     * type as request code.
     */
    private void ensureStoragePermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which equals type here, as the request
                                // code so that onRequestPermissionsResult can tell which sound to
                                // set.
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1594228212_4e6d5e42fe.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending action so that a
                                // later result cannot act on it.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or a touch outside also drops the
                        // pending action.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult cases 1, 2
                // and 3 map back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other type
            // does nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers the second by expanding the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594228212_4e6d5e42fe_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a detail fetch ends, from any thread. It clears the fetch state at once and
     * posts the UI work, which closes the progress dialog, fills the dialog fields and shows
     * dialog 2, to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastValue;
                    // Compared by reference with TrackMetadata.empty(), so the known-bad path that
                    // passes that exact instance gets the title-only layout.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line; item "Radio X"
                        // playing "Song" gives "Radio X", two line separators, then "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + metadata.getSongTitle()) :
                                item.title;
                        // A status of 0 reads as offline and any other value as online.
                        String statusValue = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListenersValue = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersValue = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String maxListenersValue = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrateValue = getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        // Five lines: status, current and unique listeners, peak listeners, max
                        // listeners and bitrate, joined with the platform line separator.
                        shoutcastValue = statusValue;
                        shoutcastValue += newLine + currentListenersValue;
                        shoutcastValue += newLine + peakListenersValue;
                        shoutcastValue += newLine + maxListenersValue;
                        shoutcastValue += newLine + bitrateValue;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastValue = "";
                    }
                    trackInfoShoutcast = shoutcastValue;
                    // This path has no artist, album or year, so they are set to "" and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top instead of an earlier scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and the service's playlist, which may be the
     * same object. It also stores the mode name under PLAYLIST_MODE and shows msg as a toast when
     * it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before this method returns.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the repeat mode through its setter and the local playlist through the
     * field. The mode name is stored under REPEAT_MODE, and msg is shown as a toast when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service's playlist is this
     * screen's, so if the service is playing another screen's list, the play button is shown. Both
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when uri is non-null and differs from the last stream with no status. A null uri
     * returns false, so the prepare step for dialog 3 treats it as known bad and shows empty info
     * without a network task.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Before API 23 (M) this is always true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Applies audio service broadcasts to the controls, but returns before reading the action
     * whenever the service's playlist is not this screen's, so another screen's playback never
     * changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; Enum.valueOf throws for
                // any other string or null.
                final AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    case Playing:
                        // Playing re-syncs the title and time, which also restarts the one-second
                        // progress loop, then stops the pause blink with the label left visible.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and resets the seek bar and
                    // time to the start before audio begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redraws every row so per-row play state matches the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions come from the broadcast extra, with 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Text that arrives while the service is
                // stopped and the title is not the no-track string becomes "", matching the
                // blanking done on Stopped.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A load or an expansion replaces the playlist field with
     * the manager's current playlist, gives it to the service and refreshes the list. A failed
     * load starts an expansion, and an expansion error only hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist counts as a match.
                boolean svcMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                boolean continuous = false;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist svcList = Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.getCurrentPlaylist();
                if (svcList != null) {
                    playlist = svcList;
                    // With continuous fixed at false, a loaded playlist starts with repeat OFF and
                    // the shuffle mode from getPlaylistMode.
                    playlist.repeatMode = continuous ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = mode;
                    // syncServicePlaylist runs after the field is set, because it reads the field
                    // to decide whether the service's current track must be moved.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (svcMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // After the handoff, a paused track on this playlist restarts the blinking
                    // time label.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built from the resource arrays.
                requestPlaylistExpand();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean svcMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                boolean continuous = false;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist svcList = Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.getCurrentPlaylist();
                if (svcList != null) {
                    // Same steps as a finished load except the save, which the expand request
                    // already asked for with SAVE_AFTER_EXPANDING.
                    playlist = svcList;
                    playlist.repeatMode = continuous ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (svcMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // gets a response.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (pos < 0)
            return;
        playTrack(pos);
        String event = Shoutcastradio_1594228212_4e6d5e42fe.eventName();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the row has an item.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594228212_4e6d5e42fe_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        final int REQ_CODE_WRITE_SETTINGS = 50;
        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must be set, so a return without a pending action does nothing.
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        ensureStoragePermission(pendingRequestCode, pendingRequestArg);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int iconColor, int themeColor) {
        if (iconColor != -1) {
            toolbarColor = iconColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    /**
     * Resolves a text color for the controls and applies it to the play, pause and stop icons and
     * to the title and time labels. A themeColor of -1 means derive it from the toolbar_theme
     * attribute. If that attribute does not resolve (0), the previous toolbarThemeColor stays.
     */
    private void applyToolbarTheme(int themeColor) {
        int c;

        if (themeColor == -1) {
            c = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (c != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, c));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        // The tint defaults to the theme color and is recomputed only when the toolbar theme
        // resolves.
        toolbarTintColor = toolbarThemeColor;
        c = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (c != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, c), toolbarThemeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        // SRC_IN paints the icon's opaque pixels in the given color and keeps its shape and alpha.
        if (image != null)
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(toolbarThemeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(toolbarThemeColor);
        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item and the item is not a live stream, and shows a specific toast when any check fails.
     * Only then does it start SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setRingtoneFromMenu(int position, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // On a device without telephony, only the ringtone type is refused;
                        // notification and alarm sounds still proceed.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so it still reaches the saved
        // bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean presentInitially = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594228212_4e6d5e42fe_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls come from the radio_controls layout. Setting the inflated id to
            // View.NO_ID keeps whatever id that layout gives its root view.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's size does not depend on its content, so adapter changes do not trigger a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = StationNames.getDefaultId(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was running when the state was saved, so the playlist is loaded with a max
            // age of 0 below.
            presentInitially = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also writes it to the view.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean stopped = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            stopped = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification suppresses auto-playing the first track.
        autoPlayFirst = savedInstanceState == null && !stopped;
        // If the manager is already loading, only expandability is computed on a fresh start, and
        // the spinner is shown if an expansion is running; the result arrives by broadcast.
        if (Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_types,
                        R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_types,
                    R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_files);
            if (playlistExpandable) {
                needRefreshAction = playlistExpandable;
                // A max age of 0 when dialog data is being restored, otherwise 86400000 ms, which
                // is 24 x 60 x 60 x 1000, or one day.
                long maxAge = showingTrackInfo || presentInitially ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built in place from the four resource
                // arrays, with repeat OFF and the stored path and owner class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594228212_4e6d5e42fe/radio_playlist_13";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_files,
                        R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_titles,
                        R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_descriptions,
                        R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // If the service is already bound, refreshList may also start auto-play here.
                refreshList();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so that a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item,
                        // which also prevents a restart on recreation.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    String strValue;
                    View header, sep;
                    TextView view;
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            strValue = trackInfoTitle;
                        } else {
                            strValue = getString(R.string.track_has_no_title);
                        }
                        view.setText(strValue);
                    }
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    sep = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // An empty field hides its heading, separator and text together; the same
                    // pattern repeats for album, year, stream status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the new
                                // description text; an immediate scrollTo would have no content
                                // height to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams get a status lookup unless their uri is the last one that
                    // returned nothing. Other items are read as an asset or from a URL.
                    if (item.type.isLiveStream()) {
                        boolean knownBad = !isNewBadHtml(item.uri);
                        if (!knownBad) {
                            pendingItem = item;
                            StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackMetadata metadata) {
                                    onTrackInfo(metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    onTrackInfo(null);
                                }

                                public void onTrackInfo(TrackMetadata metadata) {
                                    // remember streams that returned no usable status page
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Non-stream results go to a listener built with this activity and the
                        // item.
                        TrackInfoCallback listener = new Shoutcastradio_1594228212_4e6d5e42fe_TrackInfoCallbackListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                String assetFilename;
                                // A null or empty folder uses the uri as the asset name; folder
                                // "radio" with uri "a.mp3" opens "radio/a.mp3".
                                if (assetPath == null || "".equals(assetPath)) {
                                    assetFilename = filename;
                                } else {
                                    assetFilename = assetPath + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog shows the title alone, since null metadata gives the
                                // title-only layout.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, for example when a restored dialog outlives its item,
                    // the progress dialog is removed on the next handler turn.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
        }
        if (!handled)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the list scroll, then rebuilds the playlist from resources and shows
            // the spinner.
            case R.id.refresh:
                saveListState();
                requestPlaylistExpand();
                String event = Shoutcastradio_1594228212_4e6d5e42fe.eventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the superclass is also offered
                // them afterwards.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's current track: its now-playing text (unless it
                // is the no-track string) plus a shareable uri. Otherwise it describes this
                // playlist's current item, and as a last resort it names the station.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    int p = playlist != null ? playlist.getCurrentIndex() : -1;
                    shareText = p != -1 ? describeItem(playlist.getCurrentItem()) : "";
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The service's own stop action is sent as a start command to its class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        boolean handled = true;
        int group = item.getGroupId();
        switch (group) {
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing dialog 3 runs its prepare step, which starts the fetch for this
                        // item.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // The write-settings permission is checked first, then the storage permission;
                    // both routes keep the type and position pending.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    String msg = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            msg = describeItem(audioItem);
                            // This fallback applies only when describeItem returns an empty
                            // string.
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11: // download, then play
                // Download, then play: a play intent for this row and playlist, with a wrapped
                // playlist load intent, becomes a PendingIntent that is handed to the cache
                // service to fire after the download. Live streams and items that cannot be
                // downloaded are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching, and so replacing, an earlier one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        String pendingTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.getPrefsName());
                        if (pendingTitle != null && !pendingTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", pendingTitle);
                        Intent loadIntent = Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1594228212_4e6d5e42fe_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with the autoplay flag and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            Shoutcastradio_1594228212_4e6d5e42fe.eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService != null) {
                            // Plain download without autoplay, directly or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // play
            case 15:
                playTrack(position);
                Shoutcastradio_1594228212_4e6d5e42fe.eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the chosen row is the current track of the
                // service's playlist and that playlist is this screen's.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 18:
                // Resets a row's progress to 0. For the service's current track the playback
                // itself is reset too; other rows change only in the cache. The list is redrawn
                // only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound cache service, or with a DELETE intent
                            // when it is not bound.
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED re-expands from resources,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus state = Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        String event, title;
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so play always
                // targets this screen's list at its current index, or index 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", pos);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                event = Shoutcastradio_1594228212_4e6d5e42fe.eventName();
                title = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Without the service on this playlist, previous and next only move the
                    // highlighted track and redraw the list.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String msg;
            // Toggles from the current mode. With no playlist the base is getPlaylistMode, which
            // is SEQUENTIAL, so the new mode becomes SHUFFLE.
            Playlist.ShuffleMode newMode = ((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL ?
                    Playlist.ShuffleMode.SHUFFLE :
                    Playlist.ShuffleMode.SEQUENTIAL;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                msg = getString(R.string.audio_shuffle_is_on);
            else
                msg = getString(R.string.audio_shuffle_is_off);
            setPlaylistMode(newMode, msg);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String msg = null;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each. With
            // no playlist the cycle starts from OFF.
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, msg);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, msg);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, msg);
                    break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument variant gets the same inflater and menu with false.
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // Keys must match those read in onCreate; "LastBad7Html" is spelled the same in both
        // places.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no key is
        // written and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            // The connection arrives later through onServiceConnected on the main thread, so the
            // final syncPlayerState has no effect on a first start.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving one.
            if (!Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only bound connections are unbound, since unbindService throws for a connection that is
        // not bound.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up fresh; syncPlayerState sets the title again only
        // while trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;
        // The blink stops and the time label is left visible, so the screen does not come back
        // half-hidden.
        blinkController.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause stores the first fully visible row, the player state and the current track.
        saveListState();
        retaining = false;
    }

    /**
     * Opens the system screen for granting write-settings access to this package after the user
     * confirms. The pending type and position are stored, and the return arrives in
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int code, final int position) {
        final int REQ_CODE_WRITE_SETTINGS = 50;
        pendingRequestCode = code;
        pendingRequestArg = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    private void setTimeText(String text) {
        // The label is looked up lazily because onCreate inflates the controls from a ViewStub.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Brings the title, time, progress loop and buttons in line with the service, but only when
     * the service holds this playlist. The title is set from the service only when trackTitleView
     * is null, as after onStop or playTrack.
     */
    private void syncPlayerState() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                String position = "0:00";
                int pos = audioService.getPosition();
                // A position of -1 keeps "0:00" instead of formatting.
                if (pos != -1)
                    position = TimeFormatter.format(pos);
                setTimeText(position);
                // The progress loop starts only while playing; progressRunnable reposts itself
                // after that.
                if (audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL on every call, since mode gets that value before the null check.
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

    private void playTrack(int pos) {
        // Moves the local current index first, then takes the item for pos from the adapter, so
        // nothing plays before refreshList has created the adapter.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }
        // The service gets this playlist and a play request for pos. Clearing trackTitleView lets
        // the following sync set the new title.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", pos);
            startService(svcIntent);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the
            // connection callback does the sync; otherwise the sync runs now.
            if (!serviceBound) {
                bindPending = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    private void restoreScrollPosition() {
        // Reads "listIndex" from this activity's own preferences file, written by saveListState,
        // with 0 when absent.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int n = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(n);
        }
    }

    /**
     * Creates the PlaylistAdapter on first call and rebinds it on later calls, restores the scroll
     * position, and runs the one-time auto-play when the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1594228212_4e6d5e42fe);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Same rule as the connection callback: play only if the service is stopped, or paused
            // on another playlist, and clear both flags either way.
            if (autoPlayTrack >= 0) {
                boolean serviceIsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean serviceIsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsCurrentPlaylist))
                    playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Sets a fresh playlist, built without resource data, as the manager's current one, then asks
     * the manager to expand it from the four resource arrays and save the result. It shows the
     * spinner until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void requestPlaylistExpand() {
        Intent loadAssetsIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594228212_4e6d5e42fe/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.setCurrentPlaylist(expander.build());
        loadAssetsIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_files);
        loadAssetsIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_titles);
        loadAssetsIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_descriptions);
        loadAssetsIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594228212_4e6d5e42fe_track_types);
        loadAssetsIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594228212_4e6d5e42fe_playlist.json");
        loadAssetsIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadAssetsIntent);
        showRefreshAction();
    }

    private void saveListState() {
        if (layoutManager == null) return;
        // Stores the first fully visible row. NO_POSITION (-1), as in an empty list, becomes 0 so
        // that restoreScrollPosition gets a valid index.
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == RecyclerView.NO_POSITION)
            i = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    // The player state name and current index are stored only when a playlist
                    // exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences, so PLAYLIST_MODE and REPEAT_MODE sit in
        // a file that any code using this name can read.
        String prefsName = "com.mivorio.app400450.sixty.radio.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private static String eventName() {
        String type = "Radio";
        // "Radio" lower-cased with "_event" appended gives "radio_event".
        String event = type.toLowerCase() + "_event";
        return event;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist isSameAs this one, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager
                tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; otherwise any phone type other than 0
        // (PHONE_TYPE_NONE) does.
        return tm == null || tm.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or missing storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value.
        String value;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return value;
    }

    private void showRefreshAction() {
        // If the menu has not been built yet, the spinner request is remembered in refreshPending
        // for onCreateOptionsMenu; otherwise the spinner is attached now and nothing stays
        // pending.
        boolean triggerPending = refreshMenuItem == null;
        if (!triggerPending) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        refreshPending = triggerPending;
    }

    private void hideRefreshAction() {
        // Removing the action view restores the plain refresh icon, and the pending flag is
        // cleared so a later menu build does not show the spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshPending = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228212_4e6d5e42fe.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594228212_4e6d5e42fe_playlist.json");
        // The manager's current playlist is set before the SAVE request starts, so the save works
        // on this screen's list.
        Shoutcastradio_1594228212_4e6d5e42fe_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist curSvcList = audioService.getPlaylist();
            if (curSvcList != null) {
                Playlist.prepare();
                // Compares the service's list with the playlist field, which callers have just set
                // to newList. When they do not match, a list that is not isSameAs newList is left
                // untouched, and nothing is handed over.
                if (!curSvcList.matches(playlist)) {
                    if (!curSvcList.isSameAs(newList)) {
                        return;
                    }
                    int curPos = curSvcList.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise that item is looked up in newList, first as an item and then
                    // by uri. For example, if the playing track moved from index 4 to 6, the new
                    // index is 6.
                    if (curPos == -1 || !AudioItem.areSame(curSvcList.getItem(curPos), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curPos = newList.indexOf(curItem);
                            if (curPos == -1) {
                                curPos = newList.indexOfUri(curItem.uri);
                            }
                        } else {
                            curPos = -1;
                        }
                    }
                    // An index not found, which is -1, leaves newList's current index unchanged.
                    if (newList.isValidIndex(curPos))
                        newList.setCurrentIndex(curPos);
                }
                // The new list takes the service's playback state before the handoff.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private boolean hasCacheFile(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service reports for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings each playlist item's cache record in line with storage and playback on a background
     * thread. Pins follow whether the cached file exists, queued items may start downloading, and
     * playing marks move to the current track. The owner field must be set before execute, and a
     * true result redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Shoutcastradio_1594228212_4e6d5e42fe owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isChanged = false;

            if (owner.playlist != null &&
                    owner.audioCacheService != null) {
                boolean cacheMounted = CacheSettings.isStorageAvailable();
                boolean connectionValid = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, items are matched against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem curItem = isCurrentList ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = owner.playlist.size();
                         i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String file = item.uri;
                        boolean isCurrentItem = item.matches(curItem);
                        if (owner.audioCacheService.hasItem(file)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(file);
                            // A pinned item loses its pin when storage is unavailable or its file
                            // is missing.
                            if (cacheItem.pinned) {
                                if (!(cacheMounted && owner.hasCacheFile(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemPinned(file, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheMounted && owner.hasCacheFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemPinned(file, true);
                                } else {
                                    owner.audioCacheService.setItemState(file, CacheItem.CacheState.NONE);
                                }
                                isChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items download only when automatic downloading is enabled,
                            // and only if they can be downloaded and are not live streams.
                            if (connectionValid &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentList || !isCurrentItem)) {
                                owner.audioCacheService.setItemState(file, CacheItem.CacheState.STOPPED);
                                isChanged = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while the service plays,
                        // or PAUSED while it is paused; a stopped service leaves its mark as it
                        // is.
                        if (isCurrentList && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(file, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemState(file, CacheItem.CacheState.PLAYING);
                                }
                                isChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemState(file, CacheItem.CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only pinning is reconciled: files that are
                    // still present keep their pins, missing ones lose them, and downloaded items
                    // are pinned or reset to NONE.
                    for (int i = 0, n = owner.playlist.size();
                         i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String file = item.uri;
                        if (owner.audioCacheService.hasItem(file)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(file);
                            if (cacheItem.pinned) {
                                if (cacheMounted && owner.hasCacheFile(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemPinned(file, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheMounted && owner.hasCacheFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemPinned(file, true);
                                } else {
                                    owner.audioCacheService.setItemState(file, CacheItem.CacheState.NONE);
                                }
                            }
                            isChanged = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService svc = owner.audioCacheService;
            }
            return new Boolean(isChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. The list is redrawn only when the task was not cancelled
            // and something changed.
            if (!isCancelled() && result.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
