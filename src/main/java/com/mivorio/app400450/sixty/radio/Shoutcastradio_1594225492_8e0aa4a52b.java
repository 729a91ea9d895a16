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
 * The activity is its own listener for the control buttons and for PlaylistAdapter row clicks and
 * context menus. Every command therefore arrives in onClick, onItemClick, onCreateContextMenu or
 * onContextItemSelected, and the adapter is built with this activity passed three times in
 * refreshList.
 */
public class Shoutcastradio_1594225492_8e0aa4a52b extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds -1 until onCreate replaces it with StationNames.getDefaultId. Both share paths pass it
     * to StationNames.getName to build fallback text when no track text is available.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Initial text and accent colours used until applyThemeColors reads them from the toolbar
     * theme or from the swatch passed to onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    private static boolean sEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent can be
     * reached, passing the key material.
     */
    private static MivorioActivity.ParentActivityChecker parentPolicy = new MivorioActivity.ParentActivityChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is written to the Bundle so the title is restored after
     * recreation, and it is compared with the no-track string when playback stops or the
     * now-playing text changes.
     */
    private String statusText;

    /**
     * Cancelled and cleared in onStop, so a sync pass started for one visible period never
     * outlives it.
     */
    private Shoutcastradio_1594225492_8e0aa4a52b.PlaylistCacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ringtone request held while a permission dialog or the system settings screen is open: the
     * menu group (1 to 3) and the row index. -1 in either field means nothing is pending, and
     * onActivityResult only resumes when both are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * cacheServiceBound becomes true in the cache connection callback and false on disconnect or
     * in onStop; audioCacheService keeps the last connected instance, and many context menu
     * actions fall back to starting the service with an intent when it is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheSession;

    /**
     * Taken once in onCreate; all three receivers are registered and unregistered through this
     * same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Overwritten from PodcastPreferences each time the screen starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * previous toast instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * audioServiceBound becomes true only in onServiceConnected. bindRequested marks a bind
     * already issued, so onStart does not bind again while the first connection is still on its
     * way; onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item.
     * progressStartPending records a refresh animation requested before that menu item existed, so
     * onCreateOptionsMenu can start it once the item is found; both are saved in the Bundle.
     */
    private boolean needRefreshAction;
    private boolean progressStartPending;

    private MenuItem refreshMenuItem;

    /**
     * True when the track resource arrays describe a playlist that the PlaylistManager must
     * expand. In that case the playlist is loaded, expanded and saved through that service instead
     * of being built in place in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Each flag gates one context menu entry and its handler; all three start false, so the
     * matching entries are left out of the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the share entry in the row context menu; showShareAction decides whether
     * the toolbar share item stays in the options menu or is removed.
     */
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Phase of the blinking elapsed-time view: the blinker shows the view while this is true and
     * hides it while false, then flips it for the next tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity. Dialog changes requested from fetch callbacks go through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * autoPlayPending is true for a fresh launch that did not come from the notification.
     * autoPlayTrack holds the AutoPlayTrack extra, or -1 when it is absent. The first of
     * onServiceConnected and refreshList that has both a playlist and a service applies them and
     * clears them.
     */
    private boolean autoPlayPending;

    private int autoPlayTrack = -1;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    private Playlist playlist;

    /**
     * Inflated view of the info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for the info dialog rows. Each field feeds one heading, divider and text group, and a
     * null or empty field hides that group. All of them are saved in onSaveInstanceState and read
     * back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up. If it is non-null when
     * the activity is recreated, a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares stream URIs with this value; a live stream whose URI equals it gets empty
     * metadata without a network fetch. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. The OK and cancel handlers clear it, and
     * onSaveInstanceState saves the scroll position only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Connection used by the binds in onStart and in playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds the service through serviceRef; the referenced object is cast
            // straight to AudioService.
            Shoutcastradio_1594225492_8e0aa4a52b.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1594225492_8e0aa4a52b.this.audioServiceBound = true;
            // The now-playing controls are refreshed before the playlists are reconciled, using
            // whatever playlist the service already holds.
            Shoutcastradio_1594225492_8e0aa4a52b.this.updateNowPlayingUi();
            // A service that is already paused on this playlist makes the time blink, as a Paused
            // state broadcast would.
            if (Shoutcastradio_1594225492_8e0aa4a52b.this.audioService != null && Shoutcastradio_1594225492_8e0aa4a52b.this.isPlayingThisPlaylist()
                    && Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1594225492_8e0aa4a52b.this.startTimeBlink();
            }
            // Reconciles the two playlists. A service with no playlist, or an empty one, adopts
            // the activity's playlist. A service that already holds the same list gives its own
            // instance to the activity and the adapter, so all three share one object and one
            // cursor.
            if (Shoutcastradio_1594225492_8e0aa4a52b.this.playlist != null && Shoutcastradio_1594225492_8e0aa4a52b.this.audioService != null) {
                Playlist playlist = Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.setPlaylist(Shoutcastradio_1594225492_8e0aa4a52b.this.playlist);
                    // Every path in this file that gives the service a playlist also sets
                    // playerType to 3; here auto-resume is turned off as well.
                    Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.playerType = 3;
                    Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.setAutoResume(false);
                } else if (Shoutcastradio_1594225492_8e0aa4a52b.this.playlist.isSameAs(playlist)) {
                    Shoutcastradio_1594225492_8e0aa4a52b.this.playlist = playlist;
                    Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.playerType = 3;
                    Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1594225492_8e0aa4a52b.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Computed after the adoption above, so a service that has just taken the
                // activity's playlist counts as holding the same list.
                boolean samePlaylist = Shoutcastradio_1594225492_8e0aa4a52b.this.playlist.isSameAs(Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.getPlaylist());
                // An explicit AutoPlayTrack takes priority over the generic autostart. Either one
                // starts playback only when the service is stopped, or paused on a different
                // playlist; a running or same-list paused session is left alone. For example, a
                // stopped service and autoPlayTrack 2 lead to playTrack(2). Both flags are cleared
                // either way, so a later reconnect does not start playback again.
                if (Shoutcastradio_1594225492_8e0aa4a52b.this.autoPlayTrack >= 0) {
                    if (Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.isStopped() || (Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.isPaused() && !samePlaylist)) {
                        Shoutcastradio_1594225492_8e0aa4a52b.this.playTrack(Shoutcastradio_1594225492_8e0aa4a52b.this.autoPlayTrack);
                    }
                    Shoutcastradio_1594225492_8e0aa4a52b.this.autoPlayTrack = -1;
                    Shoutcastradio_1594225492_8e0aa4a52b.this.autoPlayPending = false;
                    // Returning here skips the generic autostart below, which was already cleared.
                    return;
                }
                // The generic autostart begins at the first row, index 0.
                if (Shoutcastradio_1594225492_8e0aa4a52b.this.autoPlayPending) {
                    if (Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.isStopped() || (Shoutcastradio_1594225492_8e0aa4a52b.this.audioService.isPaused() && !samePlaylist)) {
                        Shoutcastradio_1594225492_8e0aa4a52b.this.playTrack(0);
                    }
                    Shoutcastradio_1594225492_8e0aa4a52b.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Shoutcastradio_1594225492_8e0aa4a52b.this.audioServiceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it selects audio_cache.dat and starts a background load
     * of this screen's own cache file; on disconnect it clears the bound flag and drops
     * cacheSession.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Shoutcastradio_1594225492_8e0aa4a52b.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Shoutcastradio_1594225492_8e0aa4a52b.this.cacheServiceBound = true;
            Shoutcastradio_1594225492_8e0aa4a52b.this.audioCacheService.selectFile("audio_cache.dat");
            Shoutcastradio_1594225492_8e0aa4a52b.this.audioCacheService.loadInBackground("Shoutcastradio_1594225492_8e0aa4a52b_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Shoutcastradio_1594225492_8e0aa4a52b.this.cacheServiceBound = false;
            Shoutcastradio_1594225492_8e0aa4a52b.this.cacheSession = null;
        }
    };

    /**
     * Each tick sets currentTimeView to VISIBLE (0) or INVISIBLE (4) according to timeVisible and
     * then flips the flag, which makes the elapsed time blink while playback is paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1594225492_8e0aa4a52b.this.currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? 0 : 4);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the elapsed time once a second. It reads the service position, shows 0:00 when the
     * position is -1, and reposts itself only while the service reports playing, so the loop ends
     * by itself on pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Without a seek bar, only the time text is updated and the next tick is posted
                // through currentTimeView.
                if (seekBar == null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                        return;
                    }
                    return;
                }
                // With a seek bar, both the bar and the text are updated and the next tick is
                // posted through the bar.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases the activity type Radio and appends _event, which gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title, then in parentheses whichever of album,
     * artist and year are non-empty, joined with commas, then the URI when the item allows sharing
     * it. For example, title Song, artist Band and year 1999 give Song (Band, 1999). Without a
     * title only the URI is used, and a null item puts an empty string into the listening_to
     * template.
     */
    private String getListeningToText(AudioItem item) {
        int hasAlbum;
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year
                // exists; otherwise the title stands alone.
                if (!(hasAlbum == 0 && !hasArtist && !hasYear)) {
                    str = title + " (";
                    if (hasAlbum != 0) {
                        str = str + album;
                        if (hasArtist) {
                            str = str + ", " + artist;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasArtist) {
                        str = str + artist;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    str = str + ")";
                } else {
                    str = title;
                }
                // A separating space is inserted only when some text comes before the URI.
                if (item.hasShareableUri()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                str = item.uri;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Writes the mode to both the activity playlist and the service playlist, which may be
     * different objects, and then saves it under PLAYLIST_MODE. A null or empty toastText makes
     * the change silent, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before the toast is shown.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode reaches the service through its setRepeatMode method instead of a playlist
     * field, then the activity playlist is updated and the mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then only has its
     * text replaced and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the info dialog fields for a live stream. With real metadata, the title gets the
     * current song after two line separators, and the Shoutcast block lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. With null or empty metadata
     * only the item title remains. Artist, album and year are always cleared, so their rows are
     * hidden.
     */
    private void fillStreamInfo(AudioItem item, TrackMetadata metadata) {
        String info;
        // Compares by reference against TrackMetadata.empty(); only a null value or that returned
        // object takes the short path.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // Two separators leave a blank line. For example, item title Station and song Tune
            // produce Station, an empty line, then Tune; an empty song title leaves just Station.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            info = "";
        }
        this.trackInfoShoutcast = info;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Target of the fetch callbacks. It clears the task and pending item at once, then posts the
     * dialog change through uiHandler: close the progress dialog (3), fill the stream fields,
     * reset the scroll to the top, mark the info dialog open and show it (2).
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the progress dialog is built again next
                    // time and its cancel handler sees fresh state.
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks whether a file exists at the path the service returns for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track selected.
    private void attachPlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new playlist. If the service's current
        // list neither matches the activity's old playlist nor is the same as the new one, the
        // method returns early and the service keeps its own list untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // matches and isSameAs are separate tests. The index is carried over only when the
                // service list does not match the old activity list but is the same list as the
                // new one.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is used only when it points at the item the
                    // service is actually playing. Otherwise that item is looked up in the new
                    // list, first as an item and then by URI. For example, if the service plays X
                    // at index 4 and the new list has X at 2, the index becomes 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so saveListState later
                // records it.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached both after reconciliation and when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Forces the time view back to VISIBLE, because the blinker may stop while the view is hidden.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Looks the seek bar up again when needed, because onStop clears the field.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that has an item; a null item gets the
                // generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since setAsSound refuses ringtones on
            // devices without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            // Sound actions skip straight to the storage permission step when writing system
            // settings is already allowed; otherwise they go through the write-settings dialog
            // first. The group number travels along as the ringtone type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The intent stays null when there is no playlist or no item at that row; the
                    // user gets an error toast and nothing is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem src = playlist.getItem(index);
                        if (src != null) {
                            String text = getListeningToText(src);
                            // Falls back to the station name when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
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
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts
            // the fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem src = playlist.getItem(index);
                    if (src != null) {
                        pendingTrackItem = src;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play. Builds a PLAY intent for AudioService with the row index,
            // player type, playlist id, the manager's action prefix, an optional title, and a
            // pending LOAD intent for the saved playlist file. That intent is wrapped in a
            // PendingIntent and given to the cache service to fire after the download. Live
            // streams and items that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem src = playlist.getItem(index);
                    if (src != null && src.isDownloadable() && !src.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next,
                        // because PendingIntents that differ only in their extras are matched as
                        // the same intent by the system.
                        int actionCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = src.title;
                        Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1594225492_8e0aa4a52b_playlist.json");
                        playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, actionCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(src.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", src.uri);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. It goes through downloadIfAbsent when the service is bound, or
            // through a DOWNLOAD intent with AUTOPLAY false when it is not.
            case 12:
                if (playlist != null) {
                    AudioItem src = playlist.getItem(index);
                    if (src != null && src.isDownloadable() && !src.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(src.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", src.uri);
                            downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem src = playlist.getItem(index);
                    if (src != null) {
                        audioCacheService.cancelDownload(src.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the service's current track in this
            // playlist, and they send the service's own action intents.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets the saved progress of the row. When the row is the playing track, playback is
            // reset too. The list is redrawn only if something was reset, which without a cache
            // service happens only for the current track.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        progressReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem src = playlist.getItem(index);
                    if (src != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(src.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", src.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, even when its guards let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Ends up true only for a fresh launch that did not come from the notification, and it
        // becomes autoPlayPending.
        boolean stateChanged = true;
        boolean fromNotification = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594225492_8e0aa4a52b_activity_title);
        // Inflates the radio controls into the music_controls stub. An inflated id of -1
        // (View.NO_ID) lets the inflated layout keep the id it already has.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if not already set and gets this activity as its click
        // listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the default id as unset.
        if (this.defaultColor == -1) {
            this.defaultColor = StationNames.getDefaultId(this);
        }
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The LastBad7Html key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way. It counts like an open info dialog
            // when the playlist max age is chosen below.
            if (this.pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title goes through setTrackTitle, so statusText keeps the same value.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, which turns off track-specific autoplay.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // A restored instance or a launch from the notification does not start playback by itself.
        if (savedInstanceState != null || fromNotification) {
            stateChanged = false;
        }
        this.autoPlayPending = stateChanged;
        // When the PlaylistManager is neither loading nor expanding, the decision is made here:
        // expandable playlists are loaded from the saved file, and others are built from the
        // resource arrays at once. Otherwise a run is already in flight and its broadcast will
        // deliver the playlist.
        if (!Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_types,
                    R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 86400000 ms is one day. While the info dialog is open, or a fetch
                // was in progress, 0 is passed instead.
                loadPlaylist((!this.showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L));
            } else {
                // A fixed playlist comes straight from the file, title, description and type
                // arrays, with repeat OFF and the stored shuffle mode, and is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594225492_8e0aa4a52b/radio_playlist_3";
                expander = expander.fromResources(this, R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_files,
                        R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_titles,
                        R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_descriptions,
                        R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh launch recomputes them
            // here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_types,
                        R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A restarted screen shows the spinner again if an expand is still running.
            if (Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads into the same layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the text colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops its callback from posting dialogs to a destroyed activity;
        // the pending item and service reference are dropped with it.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saves the list scroll position and the playback cursor every time the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this between onStop and onDestroy during a configuration change, so
        // the flag is set only during that teardown and cleared again in the next onPause.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View v;
        super.onSaveInstanceState(outState);
        // The pending item is written only when present; onCreate treats its presence as a fetch
        // in progress.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while the info dialog is showing and its view exists;
        // otherwise the key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, 1);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears it, so each start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls if the service is still connected from an earlier start;
        // otherwise onServiceConnected does it later.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // releases the sync task, both bindings and the three receivers.
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            this.bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The title and seek bar references are dropped, so the next setTrackTitle or
        // resetProgress looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping the blinker and forcing the time visible keeps it from staying hidden after the
        // screen is stopped.
        this.timeBlinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX",
                            playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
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
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE. Without a playlist, the current mode is
                // read from getPlaylistMode.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Does not call super, so any reaction MivorioActivity has to the leave hint is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
        // Passes the key material to the shared parentPolicy.
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594225492_8e0aa4a52b_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textTitle != null) {
                    textTitle.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textField = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(this.trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textField = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(this.trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textField = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(this.trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textField = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(this.trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textField = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                        // Both returns end the method, so the saved scroll position is restored
                        // only when a description is shown.
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textField != null) {
                    textField.setText(this.trackInfoDescription);
                    textField.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new text has been laid
                        // out; otherwise the saved offset could exceed the content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem finalPayload = this.pendingTrackItem;
            if (finalPayload != null) {
                if (finalPayload.type.isLiveStream()) {
                    if (isNewHtml(finalPayload.uri)) {
                        this.pendingTrackItem = finalPayload;
                        StreamInfoTask.ResolveListener streamCallback = new StreamInfoTask.ResolveListener() {
                            @Override
                            public final void onResolved(TrackMetadata trackMetadata) {
                                // Success and failure both end in showTrackInfo; a failure shows
                                // the dialog with empty metadata.
                                showTrackInfo(finalPayload, trackMetadata);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                showTrackInfo(finalPayload, TrackMetadata.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        // The running task is kept so the progress dialog's cancel handler and
                        // onDestroy can cancel it.
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{finalPayload.uri});
                        return;
                    }
                    showTrackInfo(finalPayload, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = finalPayload;
                TrackInfoCallback retrieve = new Shoutcastradio_1594225492_8e0aa4a52b_TrackInfoLoadedCallback(this, finalPayload);
                if (finalPayload.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(retrieve);
                    this.trackInfoTask = task;
                    try {
                        String name = finalPayload.uri;
                        // The playlist folder, when set and non-empty, is prepended. For example,
                        // folder music and URI a.mp3 open the asset music/a.mp3.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            name = folder + "/" + name;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = finalPayload.title;
                                    trackInfoDescription = finalPayload.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    isNewHtml(finalPayload.uri);
                                }
                            });
                        }
                    }
                    return;
                }
                UrlInfoTask urlTask = new UrlInfoTask(retrieve);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{finalPayload.uri});
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Prefers the service's now-playing text, unless it is the no-track string, plus
                // the shareable URI of its current item. Otherwise it uses the playlist's current
                // item, and as a last resort the station name.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + track.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                break;
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True only when both exist and the service holds a playlist that isSameAs the activity's
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only when no title
     * view is cached yet, which is the case after onStop or playTrack cleared it. A playing
     * service starts progressTicker one second later.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // Button state follows the service even when it has no current track.
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before SAVE is started, so the service
     * saves this instance to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.SAVE", null, this,
                Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225492_8e0aa4a52b_playlist.json");
        Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * in the Bundle.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible when both are found. Pause shows only while playing
     * and only when the service holds this playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means read the text colour from the toolbar theme; without such a theme the stored colour
     * is kept. The accent colour starts as the text colour and is replaced by the theme's tint
     * when a theme exists. The play, pause and stop icons are tinted with SRC_IN, and the title
     * and time text take the text colour.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        this.toolbarAccentColor = this.toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so its
                // callback finds no pending item and the dialog is built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * False for a null URI or one equal to lastBadHtml, and true otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The manager reads the saved playlist file, subject to the given max age, and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.LOAD", null, this,
                Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225492_8e0aa4a52b_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Accepts types 1, 2 and 4 only; any other value, 3 included, throws. This is why the callers
     * turn menu group 3 into type 4.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * A phone type of 0 is PHONE_TYPE_NONE. A missing TelephonyManager is counted as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService("phone");
        return mTelephonyManager == null || mTelephonyManager.getPhoneType() != 0;
    }

    /**
     * The external storage state must be exactly mounted; read-only and other states fail.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row holding an item,
     * the item not a live stream, and telephony for ringtones. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type, and each failed check
     * shows its own toast.
     */
    private void setAsSound(int track, int ringtoneType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor, reads the row item from the adapter, and sends PLAY with the
     * index only when both the item and the service exist.
     */
    private void playTrack(int trackIndex) {
        AudioItem subject = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            subject = (AudioItem) adapter.getItem(trackIndex);
        }
        if (subject != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view lets updateNowPlayingUi write the new track's title.
            this.trackTitleView = null;
            if (this.audioServiceBound) {
                updateNowPlayingUi();
                return;
            }
            // If the service is not yet bound, it is bound with the same play intent so that
            // onServiceConnected completes the update.
            this.bindRequested = true;
            bindService(playIntent, this.audioServiceConnection, 1);
        }
    }

    /**
     * Below API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request and asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes from there. Cancel, dismiss or
     * the negative button clears the pending pair.
     */
    private void requestWriteSettings(final int ringtoneType, final int track) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showPermissionDialog sets this one listener on both buttons, so which decides:
                // -1 is BUTTON_POSITIVE.
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step: it needs WRITE_EXTERNAL_STORAGE, and checkSelfPermission returns 0 for
     * PERMISSION_GRANTED. Without it, a rationale dialog or the system request runs with the
     * ringtone type as request code, and onRequestPermissionsResult finishes the job. With it, the
     * menu group maps to a sound type (3 becomes 4) and the pending pair is cleared.
     */
    private void setSoundWithPermission(final int ringtoneType, final int track) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The pending type is read when the button is clicked, so it still
                                // holds the type stored at the start of this method.
                                ActivityCompat.requestPermissions(Shoutcastradio_1594225492_8e0aa4a52b.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                setAsSound(track, 1);
                break;
            case 2:
                setAsSound(track, 2);
                break;
            case 3:
                setAsSound(track, 4);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Without the refresh menu item, the request is stored in progressStartPending so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.progressStartPending = pending;
    }

    /**
     * Clearing progressStartPending also cancels a spinner that was requested before the menu
     * existed.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressStartPending = false;
    }

    /**
     * Publishes a playlist template with path, source, stored shuffle mode, repeat OFF and owner
     * through the manager's static slot. It then sends EXPAND with the four resource array ids and
     * the file to save to afterwards, and starts the spinner. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594225492_8e0aa4a52b/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594225492_8e0aa4a52b_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225492_8e0aa4a52b_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then restores
     * the saved scroll position and, when the service is connected, applies the same autoplay
     * rules as onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_shoutcastradio_1594225492_8e0aa4a52b));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            if (this.playlist != null) {
                if (this.audioService != null) {
                    boolean samePlaylist;
                    if (this.autoPlayTrack >= 0) {
                        samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (this.audioService.isStopped()) {
                            playTrack(this.autoPlayTrack);
                        } else if (this.audioService.isPaused() && !samePlaylist) {
                            playTrack(this.autoPlayTrack);
                        }
                        // The track request is cleared whether or not it started playback.
                        this.autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrack(0);
                        } else if (audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                    } else {
                        // With no autoplay request, the method returns here and autoPlayPending
                        // stays as it is.
                        return;
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A private preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode used when a playlist is built, loaded or expanded; as written it
     * returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that is
     * stored as 0. getPreferences is this activity's private file.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The playback state and current index are written only when a playlist
                        // exists; the scroll row is written either way.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Brings the cache state of every playlist entry in line with the files on disk and the player.
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read every piece of
         * state through it.
         */
        Shoutcastradio_1594225492_8e0aa4a52b activity;

        /**
         * Returns whether any cache entry changed. With the audio service connected, it also
         * brings the PLAYING, STREAMING and PAUSED states in line with what the service is doing.
         * Without it, it only reconciles the pinned and downloaded entries with the files on disk.
         * The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // keepCached reflects the cache setting and cancelQueued the auto-download
                // setting. A QUEUED entry is downloaded only when cancelQueued is true.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentTrack = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean curTrack = track.matches(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A pinned entry loses its pin unless caching is on and its file
                                // exists. An unpinned DOWNLOADED entry is pinned in that case, and
                                // otherwise reset to NONE.
                                if (item.pinned) {
                                    if (!(keepCached && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the item object fetched before the calls
                                // above.
                                CacheItem.CacheState state = item.state;
                                if (cancelQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !curTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. In any other service state the row is
                            // left unchanged.
                            if (isPlaylist && curTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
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
                    }
                } else {
                    // Without a service, only pins and downloaded entries are reconciled, using
                    // the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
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

        @Override
        protected final void onPostExecute(Object isChanged) {
            Boolean changed = (Boolean) isChanged;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's loaded playlist, reset repeat
     * to OFF, apply the stored shuffle mode, attach it to the service and refresh the list. LOADED
     * also saves the list back and refreshes the now-playing controls, while EXPANDED stops the
     * spinner. PLAYLIST_NOT_LOADED falls back to an expand, and an ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when the service exists and either has no playlist or holds one that
                // isSameAs the old activity playlist. It is computed before the playlist field is
                // replaced, and it guards the direct service call below.
                boolean playlistPlaying = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    // Saving right after loading writes the list, with its reset modes, back to
                    // the playlist file.
                    savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Shoutcastradio_1594225492_8e0aa4a52b_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225492_8e0aa4a52b.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must hold the exact name of a PlaylistStatus constant,
                        // because valueOf throws for any other text.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service does not hold this playlist. STATE_CHANGED updates
     * the title, buttons, blinking and progress for the new state and redraws the list.
     * POSITION_CHANGED moves the seek bar and time, and NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState name, because valueOf throws for
                    // anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE"));
                    intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        case Preparing:
                            // Preparing already shows pause and resets the progress to 0:00 before
                            // audio starts.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopTimeBlink();
                            // Stopping blanks the title unless it already shows the no-track
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            break;
                        // Paused shows play and starts the blinking time; Playing stops the
                        // blinking and restarts the progress updates through updateNowPlayingUi.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if (!"com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no-track string. When the service is stopped and
                        // the title shows anything other than no-track, the new text is blanked
                        // instead.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                        setTrackTitle(text);
                        return;
                    } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                        String msg = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                        if (msg != null) {
                            setTrackTitle(msg);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0, which moves the bar to the start
                    // and shows the formatted zero time.
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
            }
        }
    }
}
