/*
 * Activity that shows a station playlist with play, pause and stop controls, and reflects the
 * state of a bound AudioService and AudioCacheService. The playlist is either built directly from
 * resource arrays or loaded and expanded by the playlist manager service. When the manager is
 * used, results come back as local broadcasts to PlaylistManagerReceiver, which hands the list to
 * the audio service and refreshes the RecyclerView adapter. onStart binds both services and
 * registers three LocalBroadcastManager receivers, and onStop undoes all of it, so every callback
 * that touches audioService or cacheService must cope with them being null. Context menu groups
 * encode an action and item ids encode a playlist index. These drive ringtone setting through a
 * permission round trip, sharing, cache downloads and a two-dialog track info flow: progress
 * dialog 3 starts a fetch task, and showTrackInfo then replaces it with info dialog 2.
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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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
import android.media.AudioManager;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, which is why refreshList
 * passes this three times to the PlaylistAdapter constructor.
 */
public class Shoutcastradio_1594230848_688c8c8f61
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
     * paths use it to fetch the station name when no track text is available.
     */
    int appId = -1;

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentActivityChecker parentActivityChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Holds the sound kind while a permission dialog or the write-settings screen is open (1
     * ringtone, 2 notification, 3 alarm, matching the context menu groups); -1 means nothing is
     * pending and every outcome path resets it.
     */
    private int pendingRequestType = -1;

    /**
     * Playlist index of the track to set as a sound; kept in step with pendingRequestType and
     * cleared to -1 together with it.
     */
    private int pendingRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick repeated taps on shuffle or repeat replace the
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors once a swatch accent or a toolbar theme text colour is known;
     * if neither is available the initial value stays in use.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set only when onToolbarSwatchReady gets a background other than -1, and then painted onto
     * the music_controls layout.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. isSameAs comparisons against the service's playlist decide
     * whether the controls mirror live playback, and PlaylistManagerReceiver may replace this
     * object with a freshly loaded one.
     */
    private Playlist playlist;

    /**
     * True from onServiceConnected until onStop unbinds; playTrackAt checks it to choose between
     * binding and syncing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued so onStart does not bind a second time while the connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * These four flags gate the context menu entries, and onContextItemSelected checks the same
     * flag again before acting on a selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Visibility the blink runnable applies on its next tick; the runnable flips it after each
     * use.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once by whichever of onServiceConnected or refreshList first has both a playlist
     * and a service, then reset to -1 whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Found lazily by resetProgress and cleared in onStop; while null, progress updates only touch
     * the time text.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Background pass that reconciles the cache service's per-URI entries with the files on disk
     * and with the audio service's playback state, then refreshes the list on the main thread if
     * any entry changed. doInBackground dereferences the activity field, so it must be assigned
     * before execute; onStop cancels the task and the loops check isCancelled on each item.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Shoutcastradio_1594230848_688c8c8f61 activity;


        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per run, so a change made while the task is
                // looping takes effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean useQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // True only when the service is playing this same playlist; otherwise
                    // currentItem is AudioItem.empty(), so isCurrent below is computed against an
                    // empty item.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrent)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Entries are only touched when the cache service already tracks the
                            // URI; items with no cache entry are skipped except for the
                            // playback-state update further down.
                            if (activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists. Example: the cache is disabled after a
                                // download, so the entry is unpinned and changed becomes true.
                                if (cacheItem.pinned)
                                {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemPinned(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(key, true);
                                    else
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Uses the state as read by getItem above, before any of this
                                // iteration's updates.
                                CacheItem.CacheState requested = cacheItem.state;
                                // Queued entries start downloading only when auto download is on,
                                // and never for live streams or items that are not downloadable.
                                if (useQueued && requested == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                }
                                else if ((requested == CacheItem.CacheState.PLAYING || requested == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrent))
                                {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs after the stale-state check, so the current track always ends
                            // with its live state: STREAMING or PLAYING while playing, PAUSED
                            // while paused, and untouched when stopped.
                            if (playingCurrent && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound there is no playback state to reflect, so only
                    // the pin and downloaded reconciliation runs; the continue statements skip
                    // entries that need no change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned)
                                {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemPinned(key, false);
                                }
                                else
                                {
                                    // Unpinned entries in any state other than DOWNLOADED are left
                                    // alone in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(key, true);
                                    else
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The adapter is refreshed only when the task was not cancelled and at least one cache
            // entry changed, which avoids a redraw on every pass.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    private AudioService audioService;

    /**
     * Receives the AudioService when binding completes and adopts or hands over the playlist, then
     * performs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder exposes the service through serviceRef; the later null checks on
            // audioService cover a reference that yields nothing.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist exchange so the title, time and buttons reflect whatever
            // the service is already doing.
            syncPlaybackUi();

            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist service = audioService.getPlaylist();
                // If the service already holds a non-empty list equal to ours, the activity adopts
                // the service's instance so both share one object for current index and modes. If
                // the service has no list or an empty one, it receives ours. A different non-empty
                // list in the service is left untouched.
                if (service != null && service.size() != 0)
                {
                    if (playlist.isSameAs(service))
                    {
                        playlist = service;

                        // The same value is written every time this activity hands the service a
                        // playlist, and it matches the PLAYER_TYPE extra sent from onStart and
                        // onClick.
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(service);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoResume(false);
                }

                boolean wasPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play is allowed when the service is stopped, or paused on some other
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and the paused track is left paused.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !wasPlayingPlaylist);
                // An explicit track index takes priority over the generic auto play of track 0.
                // Both flags are cleared even when canAutoPlay is false, so auto play is attempted
                // at most once per launch.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound = false;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            // selectFile is called before loadInBackground, and each receives its own file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadInBackground("Shoutcastradio_1594230848_688c8c8f61_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Drops the loader so nothing holds on to it after the cache service disconnects.
            cacheLoader = null;
        }
    };

    /**
     * The metadata task currently running, if any; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Item whose track info is being fetched. It is saved under "GettingTrackInfo", so a recreated
     * activity counts as having info pending, and onPrepareDialog for dialog 3 reads it to start
     * the fetch.
     */
    AudioItem pendingItem;

    // Toggles the elapsed time view to make it blink while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Shoutcastradio_1594230848_688c8c8f61.this.timeView != null)
            {
                // Applies the stored visibility and then flips it, so successive ticks alternate
                // between visible and invisible.
                if (Shoutcastradio_1594230848_688c8c8f61.this.blinkVisible)
                    Shoutcastradio_1594230848_688c8c8f61.this.timeView.setVisibility(View.VISIBLE);
                else
                    Shoutcastradio_1594230848_688c8c8f61.this.timeView.setVisibility(View.INVISIBLE);
                Shoutcastradio_1594230848_688c8c8f61.this.blinkVisible = !Shoutcastradio_1594230848_688c8c8f61.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int pos;
                if (seekBar != null)
                {
                    pos = audioService.getPosition();
                    // -1 means the service has no position; the time text then falls back to
                    // "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The repost goes through the seek bar when one exists and through timeView
                    // otherwise, so the loop keeps running on whichever view is attached.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                {
                    pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (Shoutcastradio_1594230848_688c8c8f61.this.audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Last text given to setTitleText. It is saved across recreation, and the Stopped and
     * now-playing branches compare it with the no_track string.
     */
    private String statusText;

    /**
     * True only on a fresh launch that did not come from a notification; it then requests playback
     * of track 0 once the playlist and service are both present.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Whether the track arrays need the playlist manager to expand them. It decides between
     * loading through the manager and building from resources, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item, or null when the menu has not been created yet or the item was
     * removed because no refresh is needed.
     */
    private MenuItem refreshItem;

    /**
     * Records that the spinner was requested before the menu item existed, so onCreateOptionsMenu
     * can show it later; it is also saved across recreation.
     */
    private boolean refreshInProgress;

    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needsRefresh;

    /**
     * The track-info fields below survive recreation through the saved instance bundle, so dialog
     * 2 can be refilled without refetching.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;

    /**
     * Volatile because it can be read from task callbacks. differsFromLastBad compares a URI
     * against it, and a live stream matching it skips the network fetch.
     */
    volatile String lastBadHtml;

    private PlaylistLoader cacheLoader;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A background of -1 means the swatch has no colour, so the controls keep their current
     * background; the accent is passed on unchanged, and applyThemeColors treats -1 as "use the
     * toolbar theme's text colour".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * Returns false for null and for a value equal to lastBadHtml. Example: lastBadHtml is null
     * and showing is a stream URI, so the result is true and the fetch goes ahead.
     */
    private boolean differsFromLastBad(String showing)
    {
        boolean differs = false;
        if (showing != null && !showing.equals(lastBadHtml))
            differs = true;
        return differs;
    }

    /**
     * Clears the task and pending item before posting, so a cancel arriving after the results does
     * not act on a finished task. The posted runnable dismisses progress dialog 3, fills the
     * track-info fields and shows dialog 2, which onPrepareDialog then populates.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The comparison with TrackMetadata.empty() is by reference. Missing or empty
                    // metadata leaves only the item title and an empty stream section, which
                    // onPrepareDialog hides.
                    if (info == null || info == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        String currentTitle = item.title;
                        // The song title goes two line breaks below the station title. Example:
                        // item "Jazz FM" and song "Artist - Tune" give "Jazz FM", a blank line,
                        // then "Artist - Tune".
                        if (info.getSongTitle().length() > 0)
                            currentTitle += newline + newline + info.getSongTitle();

                        trackInfoTitle = currentTitle;

                        // A non-zero status selects the online string and zero selects offline.
                        String streamStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenerMessage = newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakMessage = newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxMessage = newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateMessage = newline + getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines joined into one block; every part after the status begins
                        // with a line separator, so each statistic sits on its own line.
                        shoutcastInfo = streamStatus + listenerMessage + peakMessage + maxMessage + bitrateMessage;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Blanked so onPrepareDialog hides the artist, album and year sections; only
                    // title, stream statistics and description are shown for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode onto both the activity's playlist and the service's playlist, which
     * may be the same object, then persists its enum name under PLAYLIST_MODE with a synchronous
     * commit. A null or empty toast, as passed from the options menu, makes the change silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist service = null;
        if (audioService != null)
            service = audioService.getPlaylist();
        if (service != null)
            service.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Updates the service through setRepeatMode but sets the activity's playlist field directly,
     * then persists the name under REPEAT_MODE; as with shuffle, a null toast means no message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * A named preferences file, unlike getPreferences in the list position methods, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean playButtonVisible)
    {
        // The pause button is shown only when the caller says playback is active and the service
        // is on this playlist. Example: the service is playing another station's list, so play
        // stays visible here.
        boolean isPlaying = (playButtonVisible && isPlayingCurrent());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton =  (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service resolves for that name.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private TextView timeView;

    private TextView titleView;

    private void applyThemeColors(int accentColor)
    {
        // -1 asks for the toolbar theme's text colour. If no toolbar theme is set, the previously
        // stored accentColor is kept rather than applying -1.
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        }
        else
            this.accentColor = accentColor;

        // The secondary colour starts as the accent and is replaced by the theme's tint when a
        // toolbar theme exists.
        secondaryColor = this.accentColor;
        int secondaryThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (secondaryThemeId != 0)
        {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, secondaryThemeId), this.accentColor);
        }
        // Play, pause and stop icons are recoloured with SRC_IN, so their shapes are kept and
        // every visible pixel takes the accent colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access is assumed; from API 23 on
     * the system is asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean haveAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            haveAccess = Settings.System.canWrite(this);
        return haveAccess;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and telephony available when a ringtone is wanted. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(final int index, final int type)
    {
        if (!isStorageMounted())
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                Intent srIntent = new Intent(this, SetRingtoneService.class);
                srIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                srIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                srIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(srIntent);
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned; false only when the phone type is
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Records the request, then either shows a rationale dialog or asks for WRITE_EXTERNAL_STORAGE
     * directly. The sound kind is used as the permission request code so
     * onRequestPermissionsResult can map it back. When the permission is already granted,
     * setAsSound runs at once and the pending values are cleared.
     */
    private void startSetWithPermission(int ringtoneType, int index)
    {
        boolean granted = false;
        pendingRequestType = ringtoneType;
        pendingRequestIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored pendingRequestType as the request code because
                                // this listener runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Shoutcastradio_1594230848_688c8c8f61.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                return;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else
        {
            granted = true;
        }
        if (granted)
        {
            // Same mapping as onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm;
            // other values do nothing and only clear the pending request.
            switch (ringtoneType)
            {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Explains the need for the system write-settings permission. Confirming opens that settings
     * screen for this package with request code 50, and onActivityResult resumes the flow;
     * declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int index)
    {
        pendingRequestType = ringtoneType;
        pendingRequestIndex = index;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        return;
                    }
                    default:
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the sound kinds set by startSetWithPermission. An empty
        // grantResults array, as delivered when the request is interrupted, counts as a denial and
        // nothing is set.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
        // Cleared after every outcome, including codes handled by super, so a stale index cannot
        // be reused by a later request.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        boolean reachable = parentActivityChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private void setTimeText(String text)
    {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text can still be saved
     * and restored later.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Moves the playlist cursor, takes the item from the adapter rather than the playlist, and
     * does nothing if the adapter or item is missing. recyclerView is dereferenced, so it must
     * already be set up.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoResume(false);
                // The play action comes from the service, and the extra tells it which index to
                // start, so the request also works when it starts the service fresh.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes syncPlaybackUi call setTitleText again,
                // because it only sets the title while titleView is null.
                titleView = null;
                // If not bound yet, the same play intent is used to bind; onServiceConnected then
                // syncs the UI once the connection arrives.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    syncPlaybackUi();
                }
            }
        }
    }

    private void stopBlinking()
    {
        // The blink is stopped only when timeView exists, and the view is then forced visible so
        // it cannot stay hidden after an odd number of ticks.
        if (blinkController != null && timeView != null)
        {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Listens to the audio service's local broadcasts. Each one is ignored unless the service is
     * on this activity's playlist, so another station's playback never changes these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int pos;
            if (isPlayingCurrent())
            {
                if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                    intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown state name, so
                    // the service must send one of the PlaybackState names.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState)
                    {
                        // A new track is starting: take the title from the service, show pause,
                        // stop any blink and zero the progress.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        }
                        // Paused shows the play button and blinks the elapsed time.
                        case Paused:
                        {
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        }
                        case Playing:
                        {
                            // syncPlaybackUi also reschedules the progress updater, which stopped
                            // reposting while playback was paused or preparing.
                            syncPlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();
                        }
                        break;
                        case Stopped:
                        {
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // The title is blanked when playback stops, unless it already shows
                            // the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // Every state change redraws the rows, since row contents can depend on the
                    // service's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing seek position extra reads as 0 and shows as the start of the
                        // track.
                        pos = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        pos = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                    // An empty title shows the no_track string. While the service is stopped,
                    // non-empty text is blanked instead, matching how the Stopped branch clears
                    // the title.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else
                    {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTitleText(text);
                }
                else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                    // Service errors replace the title text; a broadcast without a message leaves
                    // the title as it was.
                    if (message != null)
                        setTitleText(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver
            extends BroadcastReceiver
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

    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores null or empty text. The Toast object is created once and reused with new text on
     * later calls.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The delay argument is sent as the
     * maximum acceptable age in milliseconds. Results return as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcasts to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long delay)
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594230848_688c8c8f61_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping the current track when it is the same playlist
    private void syncServicePlaylist(Playlist loadedList)
    {
        if (audioService != null && loadedList != null)
        {
            Playlist service = audioService.getPlaylist();
            if (service != null)
            {
                // Playlist.prepare is called before the playlists are compared.
                Playlist.prepare();
                // When the service's list differs from the activity's, the loaded list is given a
                // current index only if it is the same playlist as the service's. The index is
                // kept if the service's current item is still at its stored position. Otherwise it
                // is searched in the loaded list first by item, then by URI. If the service's list
                // is a different playlist, the method returns without handing anything over.
                if (!service.matches(playlist))
                {
                    if (!service.isSameAs(loadedList))
                        return;
                    int index = service.getCurrentIndex();
                    // Example: the service index is 4 and item 4 is still the current item, so
                    // index 4 carries over. If the list was reordered, indexOf, or indexOfUri
                    // failing that, finds the item's new position, and -1 leaves the index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loadedList.indexOf(current);
                            if (index == -1)
                                index = loadedList.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }
                    if (loadedList.isValidIndex(index))
                        loadedList.setCurrentIndex(index);
                }
                // The loaded list copies the service's playback state, so list rows and later
                // saves reflect it.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, is synced into the service and shown. A file that failed to load triggers an
     * expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new list. A service with no playlist also counts as true so it
                // receives the loaded one.
                boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist works out the current index, and the list is then shown
                    // and saved back through the manager.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls and blink are recomputed as in
                    // onServiceConnected, since the playlist identity may have changed.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so it is rebuilt from the track resources; that
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same sequence as a load, without saving here, because the expand request
                // already asked the manager to save after expanding; the spinner is then hidden.
                boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING has an effect, which is ending the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present, the spinner is attached now and refreshInProgress becomes false.
     * Without it, refreshInProgress becomes true so onCreateOptionsMenu attaches the spinner once
     * the item exists.
     */
    private void showRefreshAction()
    {
        boolean postpone = false;
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        else
            postpone = true;
        refreshInProgress = postpone;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        refreshInProgress = false;
    }

    /**
     * Sets the manager's current playlist to one built by a PlaylistExpander with the mode
     * settings, then sends EXPAND with the resource array ids, the file name and a
     * save-after-expanding flag. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist()
    {
        final Intent service = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594230848_688c8c8f61/radio_playlist_21";
        Playlist.PlaylistSource loadMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.source = loadMode;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594230848_688c8c8f61_track_files);
        service.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594230848_688c8c8f61_track_titles);
        service.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594230848_688c8c8f61_track_descriptions);
        service.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594230848_688c8c8f61_track_types);
        service.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594230848_688c8c8f61_playlist.json");
        service.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshAction();
    }

    private void refreshList()
    {
        // Nothing happens before onCreate has set up the RecyclerView.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created only once; later calls just swap its playlist, which keeps
            // the adapter and its listeners in place.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594230848_688c8c8f61));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Same one-shot auto play as onServiceConnected. Both places are needed because either the
        // playlist or the service connection may arrive second.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean wasPlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                boolean wasPlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingPlaylist))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition()
    {
        // Reads the first-visible index saved by saveListPosition, defaulting to the top of the
        // list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so restoreListPosition scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // Playback state and current track index are stored in the same commit as
                        // the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        final Intent service = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.class);
        service.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594230848_688c8c8f61_playlist.json");
        Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * True whenever the service holds a playlist equal to this one, whatever its play state; the
     * receivers and controls use it to ignore other playlists.
     */
    private boolean isPlayingCurrent()
    {
        boolean playing = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Refreshes the title, time, updater and buttons from the service, but only while it is on
     * this playlist. The title is rewritten only when the cached view is null, which happens on
     * first use and after onStop or playTrackAt clears it.
     */
    private void syncPlaybackUi()
    {
        if (audioService == null)
            return;
        if (isPlayingCurrent())
        {
            boolean loaded = audioService.hasCurrentTrack();

            if (loaded)
            {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");
                boolean playing = audioService.isPlaying();
                if (playing)
                {
                    // Starts the once-a-second updater only while playing; the updater stops
                    // reposting by itself when playback ends.
                    if (timeView != null)
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * Yields SEQUENTIAL. The fallback chain below, which prefers the activity's playlist, then the
     * service, would run only if that starting value were null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594230848_688c8c8f61_activity_title);

        // The controls stub is inflated with radio_controls; it is hidden if inflation returns no
        // view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Only play, pause and stop are wired to onClick here.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Dereferenced right away, so the content layout set by setContentView must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = StationNames.getDefaultId(this);

        boolean infoPending;
        if (savedInstanceState != null)
        {
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = infoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was in progress, which counts as info
            // pending for the load decision below.
            if (pendingItem != null)
                infoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored title text is put back on screen immediately.
            if (statusText != null)
                setTitleText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            infoPending = false;

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;
        // Auto play of track 0 applies only to a fresh launch that did not come from a
        // notification; rotation and notification taps never restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built directly from the resource arrays. When the manager is busy, its
        // result will arrive as a broadcast, so only the flags and spinner are set up here.
        if (!Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594230848_688c8c8f61_track_types,
                    R.array.Shoutcastradio_1594230848_688c8c8f61_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // reload right away when track info is pending, otherwise accept a day-old playlist
                startPlaylistLoad(!trackInfoShowing && !infoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594230848_688c8c8f61/radio_playlist_21";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594230848_688c8c8f61_track_files,
                        R.array.Shoutcastradio_1594230848_688c8c8f61_track_titles,
                        R.array.Shoutcastradio_1594230848_688c8c8f61_track_descriptions,
                        R.array.Shoutcastradio_1594230848_688c8c8f61_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed, while after recreation they keep their
            // restored values; both fields get the expandable result.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1594230848_688c8c8f61_track_types,
                        R.array.Shoutcastradio_1594230848_688c8c8f61_track_files);
            }
            if (Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Starts with the theme colours; onToolbarSwatchReady may replace them later with the
        // swatch accent.
        applyThemeColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // grant was given and a request is still pending, the flow continues at the storage
        // permission step; otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    startSetWithPermission(pendingRequestType, pendingRequestIndex);
            } else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is only written when a fetch is in progress, so onCreate can tell the
        // two cases apart.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the last stored offset is saved.
        if (trackInfoShowing && trackInfoView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share item is forced into the action bar with its own icon; otherwise it
        // is removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh can be needed. A spinner requested before
        // the menu existed is attached now through showRefreshAction.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and a false flag after this activity has
        // added its own items.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3; serviceBindRequested keeps a
        // repeated onStart from binding twice before the connection arrives.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so every start and stop pair registers each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594230848_688c8c8f61.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date with a service that may already be bound from before the
        // stop.
        syncPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            // Cancelling with interruption stops the cache sync loop at its next isCancelled
            // check.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again and syncPlaybackUi rewrites
        // the title.
        titleView = null;
        seekBar = null;
        // The blink is stopped and the time view left visible so it is not hidden when the
        // activity returns.
        blinkController.stop();
        if (timeView != null)
        {
            timeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return, an expanded playlist is expanded again, and a saved one is reloaded with a
        // one-day maximum age (1000 * 60 * 60 * 24 = 86,400,000 ms). Any other status leaves the
        // playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(1000L * 60 * 60 * 24);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and playback state are saved at every pause, before a stop or
        // configuration change.
        saveListPosition();
        retainedInstance = false;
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled and the pending item dropped, so a late result does not
        // post dialogs for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Cleared before super.onDestroy so no later callback keeps using the service reference.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play gives the service the activity's playlist and the playlist's current index,
                // or 0 when there is no playlist, plus player type 3.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int track = 0;
                    if (playlist != null)
                        track = playlist.getCurrentIndex();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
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
                // With this playlist in the service, previous and next go to the service.
                // Otherwise they only move the local playlist cursor and redraw the rows, with no
                // playback.
                if (isPlayingCurrent())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrent())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; without a playlist the
                // current mode comes from getPlaylistMode.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
    public void onItemClick(int index)
    {
        // Negative indices, such as a position for a row no longer in the adapter, are ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the analytics event name. Example: "Radio" lowercased becomes "radio" and the suffix
     * gives "radio_event".
     */
    private static String getEventName()
    {
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the playlist index, so
     * onContextItemSelected can recover both. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for an existing item; with no item the header falls
                // back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone also needs telephony, because setAsSound refuses ringtones on devices
            // without a phone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Formats "title (artist, album, year)" with only the parts that are present, then appends the
     * URI when the item has a shareable one. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". An empty title falls back to the URI, and the result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artistTitle = item.artist;
                String albumTitle = item.album;
                String yearTitle = item.year;

                boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = yearTitle != null && yearTitle.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += artistTitle;
                        if (hasAlbum)
                        {
                            itemTitle += ", " + albumTitle;
                            if (hasYear)
                                itemTitle += ", " + yearTitle;
                        } else
                        {
                            if (hasYear)
                                itemTitle += ", " + yearTitle;
                        }
                    } else
                    {
                        if (hasAlbum)
                        {
                            itemTitle += albumTitle;
                            if (hasYear)
                            {
                                itemTitle += ", " + yearTitle;
                            }
                        } else
                        {
                            if (hasYear)
                                itemTitle += yearTitle;
                        }
                    }
                    itemTitle += ")";
                }
                if (item.hasShareableUri())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.uri;
                }

                nowPlaying = itemTitle;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        // The item id is the playlist index from onCreateContextMenu; -1 means no index and goes
        // to the superclass.
        int contentId = item.getItemId();
        int groupId = item.getGroupId();
        if (contentId != -1)
        {
            Intent intent = null;
            switch (groupId)
            {
                // Sound groups go straight to the storage permission step when settings may be
                // written, and otherwise ask for write-settings access first; onActivityResult
                // resumes from there.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            startSetWithPermission(1, contentId);
                        else
                        {
                            requestWriteSettings(1, contentId);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            startSetWithPermission(2, contentId);
                        else
                            requestWriteSettings(2, contentId);

                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            startSetWithPermission(3, contentId);
                        else
                            requestWriteSettings(3, contentId);
                    }
                    break;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        // msgId stays 0 on success, so exactly one of the toast or the share
                        // chooser is shown.
                        int msgId = 0;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(contentId);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                // If the formatted text is empty, the station name from
                                // StationNames is used instead.
                                if (text.length() == 0)
                                {
                                    String appName = StationNames.getName(this, appId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                msgId = R.string.error_could_not_get_selected_item;
                        } else
                            msgId = R.string.error_no_playlist;
                        if (msgId != 0)
                        {
                            Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contentId);
                        if (audioItem != null)
                        {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // for dialog 3 starts the actual fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // download the track and start playing it when it is ready
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contentId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code from IdGenerator gives each autoplay
                            // PendingIntent its own identity. Android reuses a PendingIntent with
                            // the same request code and a matching intent, which would otherwise
                            // replace the extras of an earlier download's intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", contentId);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                            // The play intent carries a PendingIntent that reloads the playlist
                            // file, so the player can rebuild the list if it starts without this
                            // activity.
                            Intent loadIntent = Shoutcastradio_1594230848_688c8c8f61_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1594230848_688c8c8f61_playlist.json");
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service downloads directly with the autoplay
                                // intent; otherwise an explicit DOWNLOAD intent starts the cache
                                // service with the same data.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contentId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download without autoplay goes through the bound service when
                            // available, or else through an explicit DOWNLOAD intent.
                            if (cacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                cacheService.downloadIfAbsent(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(contentId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the chosen track.
                case 14:
                case 15:
                {
                    playTrackAt(contentId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is using; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contentId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contentId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // For the current track, playback is stopped and its saved progress
                        // zeroed. For any other track only the progress is zeroed, which requires
                        // the cache service. The rows are redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contentId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(contentId), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(contentId), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contentId);
                        if (audioItem != null)
                        {
                            // Deletion goes through the bound cache service when present, and
                            // otherwise through an explicit DELETE intent.
                            if (cacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    return result;
                }
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
            return result;
        }
        // Every handled group reports true even if its checks made it do nothing, so the event is
        // not passed on.
        result = true;
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int id = item.getItemId();

        // The shuffle items leave result false, so the event also reaches
        // super.onOptionsItemSelected after the mode changes.
        if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_all)
        {
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (id == R.id.share)
        {
            String message = "";
            // Share text prefers the service's live now-playing text plus the current item's
            // shareable URI, then the playlist's current item formatted by buildNowPlayingText,
            // and finally the station name.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String currentTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            } else if (playlist != null)
            {
                int trackNo = playlist.getCurrentIndex();
                if (trackNo != -1)
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentTrack);
                }
            }
            if (message.length() == 0)
            {
                String appName = StationNames.getName(this, appId);
                message = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            result = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
        }
        else if (id == R.id.refresh)
        {
            // The list position is saved before expanding, because the refreshed list is scrolled
            // back through restoreListPosition.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1594230848_688c8c8f61_activity_title);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress dialog shown while it is fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int type)
    {
        Dialog dialog = null;
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;
        String message;
        switch (type)
        {

            case 2:
                // Show metadata in a dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the dialog by OK or by cancelling clears trackInfoShowing, so it
                        // is not reopened after recreation.
                        trackInfoShowing = false;
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                int titleId = R.string.track_info_dialog_title;
                dialog = builder
                        .setTitle(titleId)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) builds a new one and onPrepareDialog starts a new
                // fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(type);
                break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int type, Dialog dialog)
    {
        super.onPrepareDialog(type, dialog);

        switch (type)
        {
            case 2:

            {
                // Each section below is shown only when its text is non-empty; its heading and
                // divider line are hidden along with it otherwise.
                if (trackInfoShowing && trackInfoView != null)
                {

                    View sectionHeading;
                    View sectionLine;
                    TextView sectionText;

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = trackInfoTitle;
                        // An empty title is replaced by the track_has_no_title string.
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null)
                        {
                            sectionText.setText(trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);
                        if (sectionText != null)
                            sectionText.setVisibility(View.GONE);
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null)
                        {
                            sectionText.setText(trackInfoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);
                        if (sectionText != null)
                            sectionText.setVisibility(View.GONE);
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null)
                        {
                            sectionText.setText(trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);
                        if (sectionText != null)
                            sectionText.setVisibility(View.GONE);
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null)
                        {
                            sectionText.setText(trackInfoShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);
                        if (sectionText != null)
                            sectionText.setVisibility(View.GONE);
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null)
                        {
                            sectionText.setText(trackInfoDescription);
                            sectionText.setVisibility(View.VISIBLE);

                            // Only the description branch restores the scroll offset. It is posted
                            // so it runs after the newly set text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                    } else
                    {
                        if (sectionHeading != null)
                            sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);
                        if (sectionText != null)
                            sectionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
            {
                // Starts the fetch for the pending item each time the progress dialog is prepared,
                // and remembers the task in infoTask so a cancel can stop it.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams query the stream's metadata unless the URI equals
                        // lastBadHtml; in that case dialog 2 opens at once with empty metadata.
                        if (differsFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.ResolveListener onReadMetadataListener = new StreamInfoTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(TrackMetadata result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Any error is passed on as null metadata, so the dialog still
                                    // opens with just the item's title and description.
                                    onResolved(null);
                                }
                            };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(onReadMetadataListener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback onReadMetadataListener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                // Non-stream items open the dialog with TrackMetadata.empty()
                                // whatever the task returns, so only title and description appear.
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(onReadMetadataListener);
                            infoTask = assetTask;
                            try
                            {
                                String assetUri = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. Example: folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    assetUri = folderName + "/" + assetUri;
                                }
                                assetTask.execute(getAssets().openFd(assetUri));
                            } catch (IOException e)
                            {
                                // If the asset cannot be opened, the task and pending item are
                                // dropped and the dialog is still shown with empty metadata.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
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
                            UrlInfoTask metaDataTask = new UrlInfoTask(onReadMetadataListener);
                            infoTask = metaDataTask;
                            metaDataTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, such as a progress dialog restored without its item,
                    // the dialog is removed on the next main-thread pass instead of spinning
                    // forever.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }

                        });
                    }
                }
                break;
            }
        }
    }

}
