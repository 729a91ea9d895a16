/*
 * Shows one radio station's track list and drives playback through a bound AudioService, with
 * downloads through a bound AudioCacheService. The list comes from resource arrays directly or
 * from the playlist manager service, which loads or expands it asynchronously and answers by local
 * broadcast; both routes end in refreshAdapter, which may auto-play. The activity's playlist field
 * and the service's playlist can differ, and isPlayingPlaylist, which compares them, gates most UI
 * updates. Services are bound and receivers registered in onStart and released in onStop. Track
 * info runs from context menu to a progress dialog, a background lookup, then an info dialog whose
 * fields survive recreation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.media.AudioManager;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * row-click and context-menu listener, so every user action arrives through onClick, onItemClick,
 * onCreateContextMenu or onContextItemSelected on this instance.
 */
public class Shoutcastradio_1594225026_353784debe
extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentActivityChecker parentActivityChecker = new MivorioActivity.ParentActivityChecker();
    /**
     * Background colour from the toolbar swatch; only set when onToolbarSwatchReady receives
     * something other than -1, and then painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stopped player clears the title.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; it stays null until the
     * first connection, so almost every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. Each new lookup resets it to 0,
     * onSaveInstanceState captures it while the dialog is showing, and onPrepareDialog scrolls
     * back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog 2 contents. fillTrackInfo or the tag callback write
     * them, onPrepareDialog reads them, and all six are saved in the bundle so a recreated
     * activity can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog is up; null otherwise. It is
     * saved as a parcelable, so a recreated activity that finds it non-null treats the lookup as
     * pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the StreamInfoTask error callback writes it and isNewBadHtml reads it,
     * possibly from different threads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays need the playlist manager to expand them; decided by
     * Playlist.isExpandable in onCreate and restored from the bundle, it drives loading, saving on
     * stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; refreshAdapter or the
     * service connection consumes it once and clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Holds the playlist rows; onCreate sets it up with a LinearLayoutManager and fixed size, and
     * refreshAdapter attaches the PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, null before the options menu exists or when needRefresh removed the
     * entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu replays it and stopRefreshAnimation clears it. Saved in the bundle as
     * "StartProgressWhenActionReady".
     */
    private boolean progressOnReady;
    /**
     * Whether the options menu keeps the refresh entry; true only when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be visible; OK and cancel clear it, and onPrepareDialog fills the
     * view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate takes the default station id from StationNames; used for the share text
     * when no track text exists.
     */
    int stationId = -1;
    /**
     * pendingType and pendingItem hold a sound request (type 1, 2 or 3 and a row) across the
     * permission and settings round trips; -1 means nothing is pending, and every exit path resets
     * both.
     */
    private int pendingType = -1;
    private int pendingItem = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values that applyColors replaces: titleColor tints the play, pause and stop icons
     * and the title and time text, controlColor gets a tint derived from the toolbar theme.
     */
    private int titleColor = -536870913;
    private int controlColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested stops onStart and
     * playTrack from binding twice while a bind is under way. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Context menu switches: the ringtone, notification and alarm entries start off and sharing
     * starts on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick; its value decides whether the next tick shows or hides the time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; background lookup
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" intent extra; -1 means none. It takes priority over
     * autoPlayFirst and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback connection. On connect it reconciles the activity's playlist with the service's: if
     * the service already holds the same non-empty list, the activity adopts the service's
     * instance so both share one current index; if the service holds nothing, it receives the
     * activity's list. A different non-empty service list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference that this code reads with get(); the later null
            // checks on audioService cover a reference that has nothing left to give.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Done right after assignment because updateNowPlaying returns early while
            // audioService is null.
            Shoutcastradio_1594225026_353784debe.this.updateNowPlaying();
            // A service already paused on this playlist resumes the blinking time display that
            // marks the paused state.
            if (audioService != null && Shoutcastradio_1594225026_353784debe.this.isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1594225026_353784debe.this.startBlinking();
            }
            if (playlist == null || audioService == null) return;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // Adopting the service's instance keeps later index changes made by the service
                // visible to the adapter, which is given the same object.
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // Every hand-over of a playlist to the service in this class also sets
                    // playerType to 3, and most turn auto-resume off.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
            }
            // An explicit track from the launch intent wins over auto-playing the first track.
            // Both flags are cleared so a later reconnect does not restart playback. As in
            // refreshAdapter, auto-play only starts when the service is stopped, or is paused on a
            // different playlist.
            boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
                return;
            }
            // Reached only without an explicit track; with neither an explicit track nor
            // autoPlayFirst nothing starts.
            if (!autoPlayFirst) return;
            if (canAutoPlay) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache connection: once bound, the service is pointed at its data file and asked to load this
     * activity's cache data in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594225026_353784debe_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping the loader here means a later reconnect has none left over from the
            // previous binding.
            playlistLoader = null;
        }
    };
    /**
     * Each tick toggles the time text. Since blinkVisible starts false, the first tick hides the
     * text and the next shows it; stopBlinking and onStop force it visible again so a stop never
     * leaves it hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (timeCurrentView == null) return;
            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Progress poller: reads the service position, writes it to the seek bar when one exists and
     * to the time text, then reposts itself one second later only while the service is still
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the text then falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    Shoutcastradio_1594225026_353784debe.this.setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    Shoutcastradio_1594225026_353784debe.this.setTimeText("0:00");
                }
                if (!audioService.isPlaying()) return;
                seekBar.postDelayed(this, 1000L);
                return;
            }
            // Without a seek bar the time text view carries the repost instead.
            int position = audioService.getPosition();
            if (position != -1) {
                Shoutcastradio_1594225026_353784debe.this.setTimeText(TimeFormatter.format(position));
            } else {
                Shoutcastradio_1594225026_353784debe.this.setTimeText("0:00");
            }
            if (!audioService.isPlaying()) return;
            timeCurrentView.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds the share line for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a shareable uri adds " " plus the uri. With no title the uri alone
     * is used, and with neither the text is empty. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only added when at least one of artist, album or year is
                // non-empty; their order is fixed as artist, album, year, each joined by ", ".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The space is added only when the title text is non-empty, so the uri never
                // starts with a stray space.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * requestType is the request type (1 ringtone, 2 notification, 3 alarm) and position the
     * playlist row. Both are kept in pendingType and pendingItem so a later permission callback can
     * finish the job. 0 from checkSelfPermission means granted, in which case the sound is set at
     * once.
     */
    private void checkStoragePermission(int requestType, int position) {
        this.pendingType = requestType;
        this.pendingItem = position;
        // Not granted: either explain first or request directly; the result then comes back
        // through onRequestPermissionsResult with the request type as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale is due, the user sees it first; only the positive
            // button goes on to the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        // -1 is the positive button and -2 the negative one; any other button,
                        // like the negative, clears the pending request and stops.
                        switch (n) {
                            default: {
                                pendingType = -1;
                                Shoutcastradio_1594225026_353784debe.this.pendingItem = -1;
                                return;
                            }
                            case -2: {
                                pendingType = -1;
                                Shoutcastradio_1594225026_353784debe.this.pendingItem = -1;
                                return;
                            }
                            case -1: 
                        }
                        // pendingType doubles as the request code so onRequestPermissionsResult
                        // can map 1, 2 and 3 back to the sound type.
                        ActivityCompat.requestPermissions(Shoutcastradio_1594225026_353784debe.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        Shoutcastradio_1594225026_353784debe.this.pendingItem = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Permission already held: act at once. Request type 3 maps to sound type 4, matching
        // getRingtoneName; any other type does nothing.
        switch (requestType) {
            default: {
                break;
            }
            case 1: {
                this.setSystemSound(position, 1);
                break;
            }
            case 2: {
                this.setSystemSound(position, 2);
                break;
            }
            case 3: {
                this.setSystemSound(position, 4);
            }
        }
        // Cleared here because no permission callback will follow when the sound was set directly.
        this.pendingType = -1;
        this.pendingItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * as an extra; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594225026_353784debe_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225026_353784debe_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Ends a track info lookup. The task references are dropped right away, while the dialog swap
     * is posted to the UI thread because lookup callbacks may not run there. The progress dialog
     * is removed before the info dialog is shown, and the scroll is reset so a new description
     * starts at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Shoutcastradio_1594225026_353784debe.this.removeDialog(3);
                    Shoutcastradio_1594225026_353784debe.this.fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Shoutcastradio_1594225026_353784debe.this.showDialog(2);
                    Shoutcastradio_1594225026_353784debe.this.isNewBadHtml(audioItem.uri);
                }

            });
        }
    }

    /**
     * Info is treated as missing when it is null or the same instance TrackMetadata.empty() returns.
     * Example: title "News" and stream title "Live" give "News", a blank line, then "Live".
     * Artist, album and year are cleared because stream info has none of them.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastText;
        // Compared by identity: only the very instance TrackMetadata.empty() returns counts as no
        // info.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // Five lines: online or offline status (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the mode to the activity's playlist and, if present, to the service's playlist,
     * since the two can be different objects. The choice is stored under "PLAYLIST_MODE" in the
     * app preferences. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through its setRepeatMode method rather than by
     * writing its playlist field; stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the button code it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the service reports playing and is playing this activity's
     * playlist; otherwise play is shown. Views are looked up lazily because onStop and other paths
     * may clear the cached references.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only with the cache service bound, a non-empty file name, and a file that exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri == null) return false;
        if (uri.equals(this.lastBadHtml)) return false;
        return true;
    }

    /**
     * Same pending bookkeeping as checkStoragePermission. The positive button opens the system
     * screen for writing settings for this package with request code 50, and onActivityResult
     * picks the request up again from there.
     */
    private void requestWriteSettings(int requestType, int position) {
        this.pendingType = requestType;
        this.pendingItem = position;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    default: {
                        pendingType = -1;
                        Shoutcastradio_1594225026_353784debe.this.pendingItem = -1;
                        return;
                    }
                    case -2: {
                        pendingType = -1;
                        Shoutcastradio_1594225026_353784debe.this.pendingItem = -1;
                        return;
                    }
                    case -1: 
                }
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                startActivityForResult(intent, 50);
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                Shoutcastradio_1594225026_353784debe.this.pendingItem = -1;
            }

        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place. If the
     * service's list matches the old activity list only its player state is copied over. If it
     * matches neither the old nor the new list, the service keeps its list and nothing happens. If
     * it is the same as the new list, the current index is carried over as described below.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches((Object)this.playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service list's own index is trusted only when its item equals the service's
                // current item; otherwise the current item is searched in the new list, first as
                // an item and then by uri, and -1 results when nothing is found.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index not found in the new list is not applied, so the new list keeps
                // whatever index it had.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the shown one instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText((CharSequence)message);
        this.toast.show();
    }

    /**
     * -1 means take the text colour from the toolbar theme; if the theme attribute is absent,
     * titleColor keeps its previous value. controlColor is then a tint computed from the theme and
     * titleColor, and titleColor is applied to the play, pause and stop icons and the title and
     * time text.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.titleColor = textColor;
            }
        } else {
            this.titleColor = textColor;
        }
        this.controlColor = this.titleColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.titleColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.titleColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.titleColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.stop)) == null) return;
        imageView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ringtoneType is the system sound type (1, 2 or 4). The checks run in order: storage mounted,
     * playlist present, valid row, not a live stream, and ringtones only on a phone.
     * SetRingtoneService does the actual work and reports back through RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setSystemSound(int position, int ringtoneType) {
        // Every break out of this block lands on the no-external-storage toast after it.
        withStorage : {
            if (!Shoutcastradio_1594225026_353784debe.isExternalStorageMounted()) break withStorage;
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot become a system sound; the toast names the sound type
                    // through getRingtoneName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, this.getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs a phone; notification and alarm sounds are allowed
                    // on any device.
                    if (!this.isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; if the layout has none the text is dropped.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView == null) return;
        this.timeCurrentView.setText((CharSequence)text);
    }

    /**
     * Plays one row. The index is set on the activity's playlist first, so the playlist handed to
     * the service already points at it. Nothing happens without an adapter item for the row or
     * without a bound service. The play action carries the index explicitly.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) == null) return;
        if (this.audioService == null) return;
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        // Clearing the cached title view makes the next updateNowPlaying fetch the new track's
        // text, since it only sets the title while this reference is null.
        this.trackTitleView = null;
        // Binding with the same play intent when not bound; the connection callback then runs
        // updateNowPlaying, so it is not called here.
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.playbackConnection, 1);
            return;
        }
        this.updateNowPlaying();
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView == null) return;
        this.trackTitleView.setText((CharSequence)title);
    }

    /**
     * Maps the system sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, so callers must pass these three.
     */
    private String getRingtoneName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager service. An empty shell
     * playlist with path, source, modes and owner is stored as the manager's current playlist
     * first, then the EXPAND request carries the four array ids and asks for a save afterwards.
     * The refresh animation runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1594225026_353784debe_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Shoutcastradio_1594225026_353784debe/radio_playlist_2";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Shoutcastradio_1594225026_353784debe_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594225026_353784debe_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594225026_353784debe_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594225026_353784debe_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594225026_353784debe_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225026_353784debe_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. With a playlist and a bound service it runs the same auto-play rule as the
     * service connection. Example: autoPlayTrack 2 with the service stopped plays row 2 and clears
     * both flags.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1594225026_353784debe));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        // The explicit track wins; autoPlayFirst is cleared in both auto-play branches but left
        // set when neither applies.
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.autoPlayFirst) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        } else {
            return;
        }
        this.autoPlayFirst = false;
    }

    /**
     * A named file shared by name rather than the activity's own preferences; shuffle and repeat
     * choices live here, while getPreferences holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) return shuffleMode;
        if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
            return shuffleMode;
        }
        if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
            return shuffleMode;
        }
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Row 0 is used when nothing was saved; the scroll is skipped if the layout manager is not yet
     * created.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        int listIndex = sharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager == null) return;
        this.layoutManager.scrollToPosition(listIndex);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). With a playlist
     * the player state name and current index are stored too. commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = firstVisible;
        if (firstVisible == -1) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * The time text is forced visible because the blink may have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same as this one.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant; from 23 on
     * Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Looks up and caches the seek bar if needed, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise phone type 0 means the device has no
     * telephony radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item the request is remembered in progressOnReady and replayed when the
     * options menu is created.
     */
    private void startRefreshAnimation() {
        boolean deferred;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            deferred = false;
        } else {
            deferred = true;
        }
        this.progressOnReady = deferred;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressOnReady = false;
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Refreshes the control strip only while the service plays this playlist. The title is fetched
     * only when the cached title view is null, so after a playTrack or onStop. A valid position
     * shows as time, -1 as "0:00", and playing starts the one-second poller. The buttons are
     * updated last in every case.
     */
    private void updateNowPlaying() {
        if (this.audioService == null) return;
        if (!this.isPlayingPlaylist()) return;
        if (this.audioService.hasCurrentTrack()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            if (position != -1) {
                this.setTimeText(TimeFormatter.format(position));
            } else {
                this.setTimeText("0:00");
            }
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.setTimeText("0:00");
        }
        boolean playing = this.audioService.isPlaying();
        this.updatePlayButtons(playing);
    }

    /**
     * Publishes the activity's playlist as the manager's current one before asking the service to
     * save it to the JSON file, so the save writes this list.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594225026_353784debe_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225026_353784debe_playlist.json");
        Shoutcastradio_1594225026_353784debe_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, which covers a row with no adapter position.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Shoutcastradio_1594225026_353784debe.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id the row, which onContextItemSelected reads
     * back: 6 track info (only when the row has an item), 1 ringtone on phones, 2 notification, 3
     * alarm and 4 share, each behind its switch.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle((CharSequence)audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareMenuEnabled) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Shoutcastradio_1594225026_353784debe_activity_title);
        return title;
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent activity is decided by the shared static checker.
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettings. With the setting now granted and a
        // request pending, the storage permission step runs next; without it the pending request
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingItem != -1) {
                    this.checkStoragePermission(this.pendingType, this.pendingItem);
                }
            } else {
                this.pendingType = -1;
                this.pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service this playlist with its current index, or index 0 when there is no
     * playlist. Pause and stop only act with a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            this.startService(intent);
            Shoutcastradio_1594225026_353784debe.getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (viewId == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (viewId == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        // Previous and next go through the service when it plays this playlist; otherwise only the
        // local playlist cursor moves and the list is redrawn to show the new selection.
        if (viewId == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (viewId == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            // Without a playlist the mode comes from getPlaylistMode; SEQUENTIAL turns shuffle on
            // and any other mode turns it off.
            if (((this.playlist != null) ? this.playlist.shuffleMode : this.getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (viewId != R.id.indicator_repeat) return;
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
        // counts as OFF, so the first tap sets ONE_TRACK.
        Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row set in onCreateContextMenu; -1 marks an item this class did
        // not add.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is remembered and showDialog(3) brings up the progress dialog,
        // whose onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.gettingTrackInfo = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type checks its menu switch again. When settings may be written the
            // storage permission step follows; otherwise the settings screen is requested first,
            // and onActivityResult resumes the chain.
            case 1: {
                if (!this.ringtoneMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkStoragePermission(1, position);
                    break;
                }
                this.requestWriteSettings(1, position);
                break;
            }
            case 2: {
                if (!this.notificationMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkStoragePermission(2, position);
                    break;
                }
                this.requestWriteSettings(2, position);
                break;
            }
            case 3: {
                if (!this.alarmMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkStoragePermission(3, position);
                    break;
                }
                this.requestWriteSettings(3, position);
                break;
            }
            case 4: {
                if (!this.shareMenuEnabled) break;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = this.buildNowPlayingText(audioItem);
                        String shareText = nowPlaying;
                        // Falls back to the station name when the item yields no text.
                        if (nowPlaying.length() == 0) {
                            shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent == null) break;
                this.startActivity(shareIntent);
                break;
            }
            // Download then play: a PendingIntent for the audio service's PLAY action carries the
            // row, player type, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the playlist JSON. The cache service receives it and fires it after the
            // download. Fresh request codes from IdGenerator keep these PendingIntents from being
            // merged with earlier ones.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                // Only downloadable items that are not live streams qualify.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594225026_353784debe_PlaylistManager.getKeyPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                }
                Intent loadIntent = Shoutcastradio_1594225026_353784debe_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594225026_353784debe_playlist.json");
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise the service is started with
                // a DOWNLOAD intent carrying the same uri and PendingIntent, with autoplay set.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(intent);
                }
                Shoutcastradio_1594225026_353784debe.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download only: the bound service skips items it already has, or the unbound path
            // sends DOWNLOAD with autoplay false.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadIfAbsent(audioItem.uri);
                    break;
                }
                Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                this.startService(intent);
                break;
            }
            // Cancelling needs the bound cache service; without it the request is silently
            // dropped.
            case 13: {
                if (this.playlist == null) break;
                if (this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;
                this.audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            case 14: 
            case 15: {
                this.playTrack(position);
                Shoutcastradio_1594225026_353784debe.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop from the menu act only on the row the service is currently on within
            // this same playlist.
            case 16: {
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                if (!(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoResume(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                if (!(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoResume(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 18: {
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                boolean changed = false;
                // For the current track playback is reset before its cache state is reset.
                // The list is redrawn only if something changed.
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.audioService.resetPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                    changed = true;
                }
                if (!changed) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            // Deleting a cached item goes to the bound service directly or, when unbound, through
            // a DELETE intent with the item's uri.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(audioItem.uri);
                    break;
                }
                Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The controls are inflated from a stub into the music_controls slot; a failed inflate
        // hides the stub.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1594225026_353784debe_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 leaves the inflated view with the id from its own layout instead of overriding
            // it.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a lookup was in progress,
        // and later sets the load age to 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first row is only for a fresh start, not for recreation or a launch
        // from the notification.
        this.autoPlayFirst = bundle == null && !fromNotification;
        // No load under way: an expandable list is loaded from the saved JSON with a maximum age
        // of one day (86400000 ms), or 0 while track info is pending. A non-expandable list is
        // built from the resource arrays right here and shown at once.
        if (!Shoutcastradio_1594225026_353784debe_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594225026_353784debe_track_types, R.array.Shoutcastradio_1594225026_353784debe_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillisecs = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.startPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Shoutcastradio_1594225026_353784debe/radio_playlist_2";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Shoutcastradio_1594225026_353784debe_track_files, R.array.Shoutcastradio_1594225026_353784debe_track_titles, R.array.Shoutcastradio_1594225026_353784debe_track_descriptions, R.array.Shoutcastradio_1594225026_353784debe_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // A load is already running, so none is started; the expandable flag is recomputed
            // only on a fresh start, and the animation is shown if the manager is busy.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594225026_353784debe_track_types, R.array.Shoutcastradio_1594225026_353784debe_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Shoutcastradio_1594225026_353784debe_PlaylistManager.isBusy(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown
        // while a lookup runs.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup task and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (Shoutcastradio_1594225026_353784debe.this.trackInfoTask == null) return;
                        Shoutcastradio_1594225026_353784debe.this.trackInfoTask.cancel(true);
                        Shoutcastradio_1594225026_353784debe.this.trackInfoTask = null;
                        Shoutcastradio_1594225026_353784debe.this.gettingTrackInfo = null;
                        Shoutcastradio_1594225026_353784debe.this.removeDialog(3);
                    }

                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show-as-action value 2 keeps share as an always-visible toolbar action with its own
        // icon; with sharing off the entry is removed.
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when needRefresh is set, and a deferred animation is
        // started now that the item exists.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressOnReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the service reference dropped so no late callback uses
        // them.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled is true by default; the shuffle entries set it false so the superclass also sees
        // them, and repeat entries count as handled only when a playlist exists.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expand request replaces the playlist.
                this.saveListPosition();
                this.expandPlaylist();
                Shoutcastradio_1594225026_353784debe.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, appending the current item's uri when shareable; without a current track
                // in the service the playlist's current item is used, and an empty result falls
                // back to the station name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Position is saved on every pause so it can be restored when the adapter is filled again.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 starts the lookup for gettingTrackInfo; dialog 2 fills the info view. Other ids
        // only get the superclass handling.
        if (id != 2) {
            if (id != 3) return;
            final AudioItem audioItem = this.gettingTrackInfo;
            // No item to look up, as after a restore with none pending: the progress dialog is
            // removed through a post, so the removal runs after this prepare call returns.
            if (audioItem == null) {
                if (this.handler == null) return;
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Shoutcastradio_1594225026_353784debe.this.removeDialog(3);
                    }

                });
                return;
            }
            // Live streams go through StreamInfoTask. A uri for which isNewBadHtml returns false
            // skips the fetch and shows the dialog with empty metadata.
            if (audioItem.type.isLiveStream()) {
                if (!this.isNewBadHtml(audioItem.uri)) {
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                StreamInfoTask.ResolveListener infoListener = new StreamInfoTask.ResolveListener(){

                    @Override
                    public final void onResolved(TrackMetadata metadata) {
                        Shoutcastradio_1594225026_353784debe.this.showTrackInfo(audioItem, metadata);
                    }

                    @Override
                    public final void onError(String html, int code) {
                        // The stored value is compared later by isNewBadHtml to skip a repeat
                        // fetch. The lookup gave no info, so the dialog shows the item alone.
                        lastBadHtml = html;
                        Shoutcastradio_1594225026_353784debe.this.showTrackInfo(audioItem, null);
                    }

                };
                StreamInfoTask shoutcastInfoTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = shoutcastInfoTask;
                shoutcastInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Other items are read for tags; the callback fills the dialog fields and swaps the
            // progress dialog for the info dialog.
            this.gettingTrackInfo = audioItem;
            TrackInfoCallback metadataListener = new TrackInfoCallback(){


                @Override
                public final void onTrackInfo(TrackInfo trackInfo) {
                    Shoutcastradio_1594225026_353784debe.this.removeDialog(3);
                    // A file that could not be read gives no tags: the item's own title, no album, artist or year.
                    String title = trackInfo != null ? trackInfo.title : null;
                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                    trackInfoYear = trackInfo != null ? trackInfo.year : null;
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoTask = null;
                    gettingTrackInfo = null;
                    showingTrackInfo = true;
                    Shoutcastradio_1594225026_353784debe.this.showDialog(2);
                }

            };
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                this.trackInfoTask = assetInfoTask;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    // The playlist folder, when non-empty, prefixes the asset name: folder "radio"
                    // and uri "a.mp3" give "radio/a.mp3"; a null or empty folder gives the uri
                    // alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    this.trackInfoTask = null;
                    this.gettingTrackInfo = null;
                    if (this.handler == null) return;
                    this.handler.post(new Runnable(){

                        @Override
                        public final void run() {
                            Shoutcastradio_1594225026_353784debe.this.removeDialog(3);
                            Shoutcastradio_1594225026_353784debe.this.fillTrackInfo(audioItem, null);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            Shoutcastradio_1594225026_353784debe.this.showDialog(2);
                        }

                    });
                    return;
                }
            }
            // Items that are neither live streams nor assets are read from their uri by
            // UrlInfoTask.
            UrlInfoTask metadataTask = new UrlInfoTask(metadataListener);
            this.trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{audioItem.uri});
            return;
        }
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its value is non-empty, and hides all three otherwise.
        if (!this.showingTrackInfo) return;
        if (this.trackInfoView == null) return;
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // An empty title is replaced by the track_has_no_title string.
            titleView.setText((CharSequence)(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
        }
        View view = this.trackInfoView.findViewById(R.id.artist_heading);
        View lineView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText((CharSequence)this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.album_heading);
        lineView = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText((CharSequence)this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.year_heading);
        lineView = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText((CharSequence)this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText((CharSequence)this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.description_heading);
        lineView = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText((CharSequence)this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView == null) return;
                // Posted so the scroll runs after the text is laid out; scrolling earlier could be
                // clamped against the old content height.
                scrollView.post(new Runnable(){

                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }

                });
            }
            return;
        }
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        if (lineView != null) {
            lineView.setVisibility(View.GONE);
        }
        if (textView == null) return;
        textView.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from checkStoragePermission. An empty result array means
        // the request was interrupted, so nothing is set; code 3 maps to sound type 4. Pending
        // values are cleared for every code, the superclass's too.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An expanded-but-unsaved list is
        // expanded again; a saved one is reloaded with a one-day maximum age; other statuses do
        // nothing.
        if (!this.playlistExpandable) return;
        AdHelper.reset();
        PlaylistStatus playlistStatus = Shoutcastradio_1594225026_353784debe_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The lookup item is stored only while one is pending, which is how onCreate tells a
        // pending lookup apart.
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding is skipped while a bind is already under way or done. Flag 1 is
        // BIND_AUTO_CREATE, so binding also creates the service; the START action carries player
        // type 3.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Each receiver is registered with the local broadcast manager only if not already
        // registered, and onStop unregisters and clears all three, so a start-stop cycle never
        // registers one twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the strip at once when the service was still bound; otherwise the connection
        // callback does it.
        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when expandable and the manager is idle, so a running load or
        // expand is not overwritten.
        if (this.playlistExpandable && !Shoutcastradio_1594225026_353784debe_PlaylistManager.isBusy(this)) {
            this.savePlaylistState();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached view references are dropped so the next start looks them up again, which also
        // makes updateNowPlaying refetch the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.blinkController.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour; the text colour is passed on regardless,
        // where -1 again means theme default.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) return;
            "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the new playlist with repeat
     * OFF, sync the service, refresh the list and attach it to the service when allowed.
     * NOT_LOADED falls back to expanding from resources. An expanding error only stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service when it has none or already plays this one.
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Shoutcastradio_1594225026_353784debe_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1594225026_353784debe.this.syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved again right away; the expanded branch skips this
                    // because the EXPAND request already asked for a save.
                    savePlaylistState();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Shoutcastradio_1594225026_353784debe.this.updateNowPlaying();
                    if (audioService != null && Shoutcastradio_1594225026_353784debe.this.isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1594225026_353784debe.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Shoutcastradio_1594225026_353784debe_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1594225026_353784debe.this.syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                Shoutcastradio_1594225026_353784debe.this.stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name the enum does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Shoutcastradio_1594225026_353784debe.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the control strip, but only while the service plays this
     * activity's playlist; broadcasts for another list are ignored. After a state change the list
     * is redrawn so row states follow.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Shoutcastradio_1594225026_353784debe.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must name a PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing: {
                        // Preparing shows the new title and the pause button at once and zeroes
                        // progress before any position arrives.
                        if (audioService != null) {
                            Shoutcastradio_1594225026_353784debe.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1594225026_353784debe.this.updatePlayButtons(true);
                        Shoutcastradio_1594225026_353784debe.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Shoutcastradio_1594225026_353784debe.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Shoutcastradio_1594225026_353784debe.this.resetProgress();
                        Shoutcastradio_1594225026_353784debe.this.updatePlayButtons(false);
                        Shoutcastradio_1594225026_353784debe.this.stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(Shoutcastradio_1594225026_353784debe.this.getString(R.string.no_track))) {
                            Shoutcastradio_1594225026_353784debe.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Shoutcastradio_1594225026_353784debe.this.updateNowPlaying();
                        Shoutcastradio_1594225026_353784debe.this.updatePlayButtons(true);
                        Shoutcastradio_1594225026_353784debe.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Shoutcastradio_1594225026_353784debe.this.updatePlayButtons(false);
                        Shoutcastradio_1594225026_353784debe.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Shoutcastradio_1594225026_353784debe.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1594225026_353784debe.this.setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped and the title is not the no_track string, so a stopped player
                // shows no leftover title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Shoutcastradio_1594225026_353784debe.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Shoutcastradio_1594225026_353784debe.this.getString(R.string.no_track);
                }
                Shoutcastradio_1594225026_353784debe.this.setTrackTitle(text);
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (errorMessage != null) {
                    Shoutcastradio_1594225026_353784debe.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the current playlist in the background and reports whether
     * anything changed; onPostExecute then redraws the list. Pinned entries lose the pin when
     * caching is off or the file is gone; unpinned downloaded entries are pinned when the file is
     * usable and reset to NONE otherwise. The loop stops early once cancelled.
     */
    final class CacheUpdateTask
    extends AsyncTask<Void, Void, Boolean> {
        Shoutcastradio_1594225026_353784debe activity;

        @Override
        protected final Boolean doInBackground(Void ... arrvoid) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With the service bound, playback states are reconciled too. When the service is not
            // on this playlist, AudioItem.empty() is compared instead of the current item.
            if (activity.audioService != null) {
                boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) continue;
                    String uri = audioItem.uri;
                    boolean isCurrent = audioItem.matches(currentItem);
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                activity.audioCacheService.setItemPinned(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setItemPinned(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading only with auto-download on and for
                        // downloadable, non-live items; entries marked PLAYING or STREAMING that
                        // are not the service's current item become STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item takes STREAMING or PLAYING while playing and PAUSED while
                    // paused; in any other state it is left unchanged.
                    if (playingThis && isCurrent) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            newState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemState(uri, newState);
                        changed = true;
                    }
                }
                return changed;
            }
            // Without a bound service only pin and download state are reconciled, using the same
            // rules as above.
            int count = activity.playlist.size();
            for (int i = 0; i < count && !this.isCancelled(); i++) {
                AudioItem audioItem = activity.playlist.getItem(i);
                if (audioItem == null) continue;
                String uri = audioItem.uri;
                if (!activity.audioCacheService.hasItem(uri)) continue;
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                    activity.audioCacheService.setItemPinned(uri, false);
                } else {
                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                        activity.audioCacheService.setItemPinned(uri, true);
                    } else {
                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                }
                changed = true;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or one that changed nothing leaves the list as it is.
            if (this.isCancelled()) return;
            if (!result.booleanValue()) return;
            if (activity.recyclerView == null) return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
        }
    }

}
