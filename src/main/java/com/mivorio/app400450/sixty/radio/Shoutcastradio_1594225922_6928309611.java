/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks download and pin state per
 * track. The playlist is either built at once from resource arrays or requested from the playlist
 * manager service, which answers with local broadcasts; PlaylistManagerReceiver then installs the
 * result, rebinds the adapter and hands the list to the audio service. The fields playlist,
 * audioService and audioCacheService are shared by all the handlers: the two service fields are
 * filled by the ServiceConnection callbacks after onStart binds, and the receivers are registered
 * in onStart and unregistered in onStop. Track details come from background lookups shown through
 * managed dialogs 2 and 3, and setting a track as ringtone, notification or alarm sound runs a
 * write-settings step, then a storage-permission step, then SetRingtoneService.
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
 * The activity is its own click listener for the control-bar buttons and also takes row clicks and
 * context-menu creation from PlaylistAdapter, because setupPlaylistAdapter passes this instance as
 * both adapter listeners.
 */
public class Shoutcastradio_1594225922_6928309611 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context-menu group ids. onCreateContextMenu adds every entry with the row position as its
     * item id, and onContextItemSelected switches on the group and reads that id back as the
     * playlist index. Only the ringtone, notification, alarm, share and item-info groups are added
     * here; the other groups still have branches in onContextItemSelected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ITEM_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_PIN = 13;
    private static final int MENU_GROUP_FORWARD = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and the
     * share actions later pass it to StationNames.getName to build the fallback text.
     */
    int themeId = -1;
    private static boolean enabled = true;
    /**
     * The pending ringtone request, kept in fields because it has to survive the asynchronous
     * permission steps. The code is 1, 2 or 3 (ringtone, notification, alarm) and the type holds
     * the playlist position. Both are -1 when nothing is pending, and every permission outcome,
     * dialog cancel or refusal sets them back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xdf (223 of 255, about 87% opaque). applyThemeColors
     * overwrites them from the toolbar theme or from the status color.
     */
    private int controlColor = 0xdfffffff;
    private int controlColorAlt = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding is set
     * when bindService is issued and is cleared only in onStop, so onStart does not start a second
     * bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private static MivorioActivity.ParentActivityChecker themeHelper = new MivorioActivity.ParentActivityChecker();
    /**
     * Each flag gates both adding its context-menu entry in onCreateContextMenu and acting on the
     * chosen entry in onContextItemSelected. The ringtone entry also needs hasPhoneService to
     * return true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: when true the toolbar share action is kept and always shown
     * with the share icon, otherwise it is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view cannot be found,
     * saved and restored with the instance state, and compared with the no_track string when
     * playback stops.
     */
    private String statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager: onStart creates and registers it, and onStop unregisters it and sets
     * it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled from the binder in the two ServiceConnection callbacks. audioService is set to null
     * only in onDestroy, so it can still hold a reference after onStop has unbound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that reconciles the cache service's records with the playlist and with the
     * audio service's playback state. doInBackground returns a Boolean that says whether any
     * record changed, and onPostExecute then redraws the list. The activity field must be assigned
     * before execute, since doInBackground reads it right away; onStop cancels the task through
     * the cacheTask field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1594225922_6928309611 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean somethingChanged = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // false result makes onPostExecute skip the redraw.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                return somethingChanged;
            }
            // Both settings are read once per pass. When caching is off, every pinned item below
            // gets unpinned and every DOWNLOADED item is reset to NONE, whatever is on disk.
            boolean isCacheManaged = CacheSettings.isCacheEnabled();
            boolean isCacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
                // The service's current item only counts when the service plays this same
                // playlist. Otherwise AudioItem.empty() is used as the item to compare each row
                // against.
                boolean isCurrentPlayList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int nItems = activity.playlist.size();
                // isCancelled is checked on each step, so cancel(true) from onStop ends the loop
                // between two items.
                for (int track = 0; track < nItems && !isCancelled(); ++track)
                {
                    AudioItem item = activity.playlist.getItem(track);
                    if (item != null)
                    {
                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned item is checked again: it is unpinned when caching is off
                            // or when its file no longer exists in the cache folder (see
                            // isCachedFile).
                            if (cacheItem.pinned)
                            {
                                if (!isCacheManaged || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item that is not pinned gets pinned when caching is
                                // on and its file exists; otherwise its state goes back to NONE.
                                // Both outcomes count as a change.
                                if (!isCacheManaged || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                }
                                somethingChanged = true;
                            }
                            // The state is read from the cacheItem fetched at the start of this
                            // iteration, so the checks below use that object's field after the pin
                            // and state updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED item starts downloading if it can be
                            // downloaded and is not a live stream. Otherwise a record still marked
                            // PLAYING or STREAMING that is not the service's current item in this
                            // playlist is marked STOPPED, so old play indicators are cleared.
                            if (isCacheQueueEnabled && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isCurrentPlayList || !isCurrentItem))
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }
                        // For the service's current item the cache state mirrors the service:
                        // STREAMING while it plays a stream, PLAYING while it plays anything else,
                        // PAUSED while paused. Any other service state leaves the record as it is.
                        if (isCurrentPlayList && isCurrentItem)
                        {
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null)
                            {
                                activity.audioCacheService.setItemState(uri, state);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // No audio service.
                int nItems = activity.playlist.size();
                // Without an audio service only the pin, unpin and reset steps run; queued
                // downloads and playback states are left alone.
                for (int track = 0; track < nItems && !isCancelled(); ++track)
                {
                    AudioItem item = activity.playlist.getItem(track);
                    if (item != null)
                    {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned)
                            {
                                // Pinned. Recheck and possibly unpin.
                                if (!isCacheManaged || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Cached. Pin it or reset its state.
                                if (!isCacheManaged || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return somethingChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task leaves the list as it is.
            if (isCancelled())
            {
                return;
            }
            Boolean resultObj = (Boolean) result;
            // notifyDataSetChanged rebinds every visible row, so changed cache states show at
            // once; with no list view or adapter nothing is drawn.
            if (resultObj && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * refreshSpinning means the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item is created. refreshNeeded keeps the refresh
     * action in the menu and is set for expandable playlists. Both are saved in the instance
     * state.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheTask;
    /**
     * The blink state that the next BlinkTimer tick will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time view and flips blinkVisible, so the time flashes
     * while playback is paused. stopBlinking stops the timer and forces the view back to VISIBLE.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True when Playlist.isExpandable reports that the resource arrays have to be expanded by the
     * playlist manager. It decides whether onStop saves the playlist and whether onRestart reloads
     * or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    /**
     * trackInfoShowing plus the strings below are the track-info dialog's contents, kept in fields
     * so onPrepareDialog can fill the view and so onSaveInstanceState and onCreate can carry them
     * across recreation. trackInfoScrollY is the vertical offset of the dialog's scroll view.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up; it is non-null while the progress dialog's
     * lookup runs. It is saved as a Parcelable, so a recreated activity knows a lookup was under
     * way and treats the dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfoDialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose lookup failed with code -3 or -1. isHtmlChanged returns false for
     * it, so the next info request for that stream shows empty metadata without a new lookup. It
     * is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * A Handler made with no Looper argument binds to the looper of the thread that creates it,
     * here the main thread during construction, so posted dialog work runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * shouldAutoPlay is true on a fresh launch that did not come from the notification. It is
     * consumed, that is set to false, by whichever of onServiceConnected and setupPlaylistAdapter
     * first sees both a playlist and a service.
     */
    private boolean shouldAutoPlay;
    private int displayRotation = -1;
    /**
     * The track index requested by the launch intent's AutoPlayTrack extra, or -1 for none. It is
     * cleared after one playback attempt.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * The last toolbar color from onToolbarSwatchReady, also used as the control-bar background.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private PlaylistLoader cacheHelper;

    /**
     * On connect the cache service is taken from the binder, a cache file is selected, and this
     * screen's own cache data is loaded in the background. Setting cacheBound stops onStart from
     * binding again until onStop unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594225922_6928309611_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * The playlist shown in the list. It is built in onCreate, replaced by the manager's
     * broadcasts, swapped for the service's own instance when onServiceConnected finds they are
     * the same playlist, and handed to the service by setPlaylist calls.
     */
    private Playlist playlist;

    /**
     * Registered in onStart for the ringtone service's result and error actions, and unregistered
     * in onStop.
     */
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

    /**
     * Handles the playlist manager's answers to the LOAD and EXPAND requests made by loadPlaylist
     * and expandPlaylist. In each case the new list comes from the manager's static
     * getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // The check runs before playlist is reassigned, because it must compare the service's
            // list with the old playlist. The new list is then given repeat OFF and the current
            // shuffle mode, synced to the service, bound to the adapter and saved, and the pause
            // blink resumes if the service is paused on it.
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // A service with no playlist also counts as playing this one, so a freshly started
                // service gets the loaded list.
                final boolean isServicePlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1594225922_6928309611_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    // savePlaylist makes this instance the manager's current playlist and then
                    // sends a SAVE request.
                    savePlaylist();
                    if (isServicePlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load a saved playlist, the list is expanded from the
                // resource arrays instead, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation steps as the loaded case, but savePlaylist is not called here;
                // the EXPAND request already carried SAVE_AFTER_EXPANDING set to true. The spinner
                // started by expandPlaylist is stopped whether or not a playlist came back.
                final boolean isServicePlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1594225922_6928309611_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (isServicePlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for a name the enum does not have. Only ERROR_EXPANDING has an effect, which is
                // stopping the refresh spinner.
                String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (stateName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status)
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

    /**
     * On connect the service reference is stored, the playback controls are refreshed, and the
     * pause blink starts if the service is paused on this playlist. The playlists are then
     * reconciled and any pending autoplay request is handled once.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            // Fill the playlist if service is running and cold start.
            if ((playlist != null) && (audioService != null))
            {
                // Three cases. If the service has no playlist or an empty one, it gets ours. If it
                // holds the same playlist, we adopt the service's instance so its current index
                // and state show in the list. If it holds a different non-empty playlist, it is
                // left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean emptyPlaylist = (servicePlaylist == null) || (servicePlaylist.size() == 0);
                if (emptyPlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // playlistView is assigned in onCreate, which always runs before onStart
                    // issues the bind.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Computed after the possible setPlaylist above. Example: a stopped service with
                // an empty list and pendingAutoPlayTrack 2 gets our playlist, the lists match, and
                // track 2 plays. A service paused on another list also plays it, while one paused
                // on this same list is left paused.
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (pendingAutoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    // Both requests are cleared whether or not playback started, so the reconnect
                    // in a later onStart does not restart playback.
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    // Kick off the first track.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Builds the share text for an item. The title is followed by artist, album and year in
     * parentheses, separated by commas, with empty parts left out. For example title Song, artist
     * A, no album and year 1999 give "Song (A, 1999)", and title Song with only album B gives
     * "Song (B)". An item without a title falls back to its URI, and a null item gives empty text.
     * The result is always formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the details in parentheses, separated by commas.
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // This branch always has a non-empty title, so a shareable URI is appended after
                // one space, as in "Song (A) " followed by the URI; without one the title stands
                // alone.
                nowPlayingText = item.hasShareableUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts the playlist manager service with a LOAD request for this screen's JSON file and a
     * maximum age in milliseconds. The answer is handled in PlaylistManagerReceiver's LOADED and
     * NOT_LOADED branches.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.action.LOAD", null,
                Shoutcastradio_1594225922_6928309611.this, Shoutcastradio_1594225922_6928309611_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225922_6928309611_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The activity title and the fixed type Radio are the values the base activity uses for
     * analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        int tagId = R.string.Shoutcastradio_1594225922_6928309611_activity_title;
        return getString(tagId);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The static helper is shared by all instances of this activity.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Returns false for null and for the URL stored in lastBadHtml, and true for any other URL.
     * For example, after a stream X failed with code -1, asking for X's details again skips the
     * lookup and shows empty metadata.
     */
    private boolean isHtmlChanged(String html)
    {
        if (html == null)
        {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * A single Toast is reused, so a quick second message replaces the first instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() == 0))
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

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
     * Request codes 1 to 3 come from requestStoragePermissionAndSet and mean ringtone,
     * notification and alarm. When permission is granted, setRingtone runs with the position kept
     * in permissionRequestType. Any other code goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every outcome, granted or refused, including codes
        // handled by super.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String analyticsEventName()
    {
        String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettingsPermission uses to open the system
        // write-settings screen. resultCode is not used; canWriteSettings checks the actual grant
        // again, and if it is granted and a request is still pending, the storage-permission step
        // follows. Otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1))
                {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionRequestType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor)
    {
        // -1 means no swatch color, and then the control-bar background stays as it is.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
            {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }

    /**
     * A statusColor of -1 takes the control color from the text color of the toolbar theme when
     * one is defined; otherwise the given color is used. controlColorAlt is the toolbar theme's
     * tint of that color. The color is applied to the play, pause and stop icons and to the title
     * and time text.
     */
    private void applyThemeColors(int statusColor)
    {
        if (statusColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                controlColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else
        {
            controlColor = statusColor;
        }
        // Without a toolbar theme the alternate color equals the main one.
        controlColorAlt = controlColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            controlColorAlt = ThemeUtils.getTintColor(toolbarContext, controlColor);
        }
        // SRC_IN paints the filter color wherever the icon has pixels and keeps the icon's alpha,
        // so each icon takes on the control color while keeping its shape.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh actions. The refresh
     * item is kept in refreshMenuItem so that startRefreshAnimation and stopRefreshAnimation can
     * swap its action view later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If the spinner was requested before the menu existed (refreshSpinning), it is started
        // now that the item exists.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With no menu item, startRefreshAnimation can only record refreshSpinning.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items need a playlist and report unhandled without one. The shuffle items change
     * the mode but report unhandled, so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Saves the list position first, then expands the playlist again from resources. The
            // spinner started there stops on the EXPANDED broadcast or on an ERROR_EXPANDING
            // error.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                int msgTagId = R.string.no_current_track;
                Toast.makeText(this, msgTagId, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text, by priority: the service's now-playing text when it has a current track
            // (the no_track placeholder is left out), with the current URI appended after a space
            // when shareable; otherwise the playlist's current item through buildNowPlayingText;
            // and if both give nothing, the station name.
            case R.id.share:
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += current.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem current = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(current);
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        // A handled item returns true without calling super; everything else is passed to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally empty.
    }

    /**
     * Sets up the views in order: the control-bar stub is inflated before the buttons are looked
     * up, then the list and its layout manager, saved state, the autoplay flags and the playlist.
     * Services are bound later in onStart, so when setupPlaylistAdapter runs here audioService is
     * still null and autoplay waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594225922_6928309611_activity_title);
        boolean isExpandable;

        // Add the control bar.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared on the inflated layout's root, instead of giving it the
            // stub's id.
            controlStub.setInflatedId(View.NO_ID);
            View controlInflated = controlStub.inflate();
            if (controlInflated == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Get the list view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, so it can skip measuring
        // itself again on item updates.
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = StationNames.getDefaultId(this);
        }
        boolean trackInfoWasShowing = false;
        // Restores the track-info dialog state. A pending lookup also counts as the dialog
        // showing, which later sets the playlist load's maximum age to 0. The keys must match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoWasShowing = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoWasShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back in the title view before the services
            // reconnect.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play only on a fresh start that did not come from the notification.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent has no AutoPlayTrack extra.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation after a rotation has a saved state, so it never autoplays; neither does a
        // launch from the notification.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // If the manager is not busy, expandability decides the path. An expandable list is loaded
        // from the saved file with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day),
        // or 0 while the info dialog is or was showing. A fixed list is built at once below.
        if (!Shoutcastradio_1594225922_6928309611_PlaylistManager.isLoadingOrExpanding(this))
        {
            isExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594225922_6928309611_track_types, R.array
                    .Shoutcastradio_1594225922_6928309611_track_files);
            playlistExpandable = isExpandable;
            if (isExpandable)
            {
                refreshNeeded = true;
                long maxAgeMillisecs = (!trackInfoShowing && !trackInfoWasShowing) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // Since we have a fixed playlist, we don't need to load one and we can create it now.
                // Fill in the playlist details.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A fixed list is built from the files, titles, descriptions and types arrays with
                // repeat OFF and this class as owner, then bound to the list at once.
                playlistExpander.path = "Shoutcastradio_1594225922_6928309611/radio_playlist_5";
                // Fill in the sets from resources.
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array
                        .Shoutcastradio_1594225922_6928309611_track_files, R.array.Shoutcastradio_1594225922_6928309611_track_titles, R
                        .array.Shoutcastradio_1594225922_6928309611_track_descriptions, R.array
                        .Shoutcastradio_1594225922_6928309611_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                Class activityClass = this.getClass();
                expander.ownerClassName = activityClass.getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. A fresh start recomputes expandability, while a recreation keeps the
            // restored values; the spinner restarts if an expansion is running.
            if (savedInstanceState == null)
            {
                isExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594225922_6928309611_track_types, R.array
                        .Shoutcastradio_1594225922_6928309611_track_files);
                playlistExpandable = isExpandable;
                refreshNeeded = playlistExpandable;
            }
            if (Shoutcastradio_1594225922_6928309611_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        int streamType = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(streamType);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info alert built around audio_track_info, and id 3 is the
     * progress dialog shown while details load. trackInfoView is kept so that onPrepareDialog and
     * onSaveInstanceState can read it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog builder attaches the view
                // itself.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dia, int w)
                    {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dia)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
                dialog = trackInfoDialog;
            }
            break;
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog(3) builds a new one and prepares a new lookup.
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dia)
                    {
                        if (Shoutcastradio_1594225922_6928309611.this.trackInfoTask != null)
                        {
                            Shoutcastradio_1594225922_6928309611.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1594225922_6928309611.this.trackInfoTask = null;
                            Shoutcastradio_1594225922_6928309611.this.pendingTrackInfoItem = null;
                            Shoutcastradio_1594225922_6928309611.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the track-info view from the trackInfo fields;
     * for id 3 it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (trackInfoShowing)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // A missing or empty title shows the track_has_no_title text.
                            String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string
                                    .track_has_no_title);
                            titleText.setText(text);
                        }

                        // Each section below (artist, album, year, stream status, description)
                        // shows its heading, divider and text only when its value is non-empty,
                        // and is GONE otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.VISIBLE);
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
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumDivider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.VISIBLE);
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
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearDivider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.VISIBLE);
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
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        View description = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (description != null)
                            {
                                description.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll offset is posted so it is applied after the
                                // description text has been laid out; at prepare time the scroll
                                // view has no content height to scroll within yet.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null)
                                {
                                    scroll.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (description != null)
                            {
                                description.setVisibility(View.GONE);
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
                }
                break;

            // With no pending item there is nothing to look up, so the removal is posted to run
            // after the dialog framework has finished preparing and showing the dialog.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item == null)
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams get their metadata from a StreamInfoTask unless the URL is the
                // stored failed one; in that case the dialog shows empty metadata at once.
                if (item.type.isLiveStream())
                {
                    // Shoutcast item. Grab the headers.
                    if (isHtmlChanged(item.uri))
                    {
                        // Both outcomes go through showTrackInfoDialog, and an error shows empty
                        // metadata.
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResolveListener resultListener = new StreamInfoTask.ResolveListener()
                        {
                            @Override
                            public void onResolved(TrackMetadata trackInfo)
                            {
                                showTrackInfoDialog(item, trackInfo);
                            }
                            @Override
                            public void onError(String url, int code)
                            {
                                // Codes -3 and -1 keep the url in lastBadHtml, so it is not asked again.
                                if ((code == -3) || (code == -1))
                                {
                                    lastBadHtml = url;
                                }
                                showTrackInfoDialog(item, TrackMetadata.empty());
                            }
                        };
                        StreamInfoTask newTask = new StreamInfoTask(resultListener);
                        trackInfoTask = newTask;
                        newTask.execute(new String[] {
                                item.uri });
                    }
                    else
                    {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Other items use the shared track-info callback, reading details either from
                    // an asset or from the URL.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback resultListener = new Shoutcastradio_1594225922_6928309611_TrackInfoLoadedCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask newTask = new AssetInfoTask(resultListener);
                        trackInfoTask = newTask;
                        try
                        {
                            String uri = item.uri;
                            // Assets are opened relative to the playlist's folder when it is set:
                            // folder tracks with uri a.mp3 opens tracks/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;

                            String path;
                            if ((folder != null) && !"".equals(folder))
                            {
                                path = folder + "/" + uri;
                            }
                            else
                            {
                                path = uri;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch below then shows the dialog with the title
                            // only.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            newTask.execute(new AssetFileDescriptor[] {
                                    fileDescriptor });
                        }
                        catch (IOException e)
                        {
                            // The task never started, so its state is cleared and the dialog is
                            // posted with null metadata, which takes the title-only branch.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Regular media file on a URL (non-shoutcast).
                        UrlInfoTask newTask = new UrlInfoTask(resultListener);
                        trackInfoTask = newTask;
                        newTask.execute(new String[] {
                                item.uri });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the lookup state on the calling thread, then posts the rest to the UI thread: the
     * progress dialog is removed, the info fields are filled and dialog 2 is shown. Null metadata,
     * or the shared TrackMetadata.empty() instance, shows only the title and the description.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler == null)
        {
            return;
        }
        // Show the track info on UI thread.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                String shoutcastText;
                String newTrackInfo;
                // Empty metadata is recognised by reference, so only the instance returned by
                // TrackMetadata.empty() counts as empty.
                if ((metadata != null) && (metadata != TrackMetadata.empty()))
                {
                    // We have station metadata, so display it.
                    String eol = System.getProperty("line.separator");

                    // With a song title, the item title and the song are joined by a blank line:
                    // station X and song S give X, line break, line break, S.
                    String currentSong = metadata.getSongTitle();
                    if (currentSong.length() > 0)
                    {
                        currentSong = item.title + eol + eol + metadata.getSongTitle();
                    }
                    else
                    {
                        currentSong = item.title;
                    }
                    newTrackInfo = currentSong;
                    // The status line reads online when metadata.status is non-zero and offline
                    // when it is 0; the listener counts and the bitrate follow, one per line, with
                    // no separator after the last.
                    shoutcastText = "" + getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                    shoutcastText = shoutcastText + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
                    shoutcastText = shoutcastText + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                    shoutcastText = shoutcastText + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                    shoutcastText = shoutcastText + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    newTrackInfo = item.title;
                    shoutcastText = "";
                }
                // Artist, album and year are always emptied here, so those sections stay hidden
                // for this dialog.
                trackInfoTitle = newTrackInfo;
                trackInfoShoutcast = shoutcastText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                showDialog(2);
                isHtmlChanged(item.uri);
            }
        });
    }

    /**
     * Binds to both services and registers the three local receivers, each only if not already
     * done.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the prefs for the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent also carries the START action and player type 3; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            // Bind to the audio service.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, Shoutcastradio_1594225922_6928309611.this, AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service events: state, now-playing text, position, track change and error. All of
        // these go through LocalBroadcastManager, so they stay inside this process.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Answers from the playlist manager service; see PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the reference from an earlier connection, so the controls
        // can be refreshed before the new bind completes.
        updatePlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers, so no callbacks reach a
     * stopped screen. A service started with startService keeps running after the unbind, so
     * playback continues.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable && !Shoutcastradio_1594225922_6928309611_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }


        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // The cached views are dropped and looked up again; a null trackTitleView also makes the
        // next updatePlaybackUi take the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Stopping the blink leaves the time view visible for the next start.
        blinkHelper.stop();
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the key is left out, and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outData)
    {
        super.onSaveInstanceState(outData);
        int scrollY;
        if (pendingTrackInfoItem != null)
        {
            outData.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outData.putString("LastBad7Html", lastBadHtml);
        outData.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null))
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                scrollY = scroll.getScrollY();
                trackInfoScrollY = scrollY;
                outData.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outData.putString("TrackInfoTitle", trackInfoTitle);
        outData.putString("TrackInfoAlbum", trackInfoAlbum);
        outData.putString("TrackInfoArtist", trackInfoArtist);
        outData.putString("TrackInfoYear", trackInfoYear);
        outData.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outData.putString("TrackInfoDescription", trackInfoDescription);
        outData.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outData.putBoolean("NeedRefreshAction", refreshNeeded);
        outData.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outData.putString("StatusText", statusText);
    }

    /**
     * Cancels any running info lookup and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The list position and player state are saved on every pause, so a later
     * restoreScrollPosition finds them.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the list position and player state.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called during a configuration change, before the old instance is destroyed.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When an expandable playlist returns from the stopped state, the ads are reset and the
     * manager's saved status decides the next step: EXPANDED expands again, SAVED reloads with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            adHelperRefresh();

            // Re-expand or reload the playlist depending on its saved status.
            PlaylistStatus playlistStatus = Shoutcastradio_1594225922_6928309611_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    private void adHelperRefresh()
    {
        AdHelper.reset();
    }

    /**
     * The preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which is named after the activity class and holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist must be set as the manager's current playlist before the service starts, since
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.action.SAVE", null,
                Shoutcastradio_1594225922_6928309611.this, Shoutcastradio_1594225922_6928309611_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225922_6928309611_playlist.json");
        Shoutcastradio_1594225922_6928309611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Supplies the shuffle mode given to every new, loaded or expanded playlist.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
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

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE. commit writes to disk on the calling thread
     * before it returns.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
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
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to our playlist, and stores its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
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
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing to hand over without a service or a new list.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }
        // A service with no playlist just receives the new one.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // When the service's list differs from the current playlist but is the same playlist
            // as the new one, the service's position moves to the new list. If it is the same as
            // neither, the method returns and the service keeps its own list.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }
                // The service's index is kept when it still points at the service's current item;
                // otherwise the current item is looked up in the new list by indexOf, then by URI.
                // Example: the service is at index 4 and that item is its current one, so the new
                // list's current index becomes 4 if valid.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied so the new list shows whether it is playing
            // or paused.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it. It is called from CacheSyncTask's background thread.
     */
    private boolean isCachedFile(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void restoreScrollPosition()
    {
        // Restore the list scroll position.
        SharedPreferences prefs = Shoutcastradio_1594225922_6928309611.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by saveListState; 0 when it was never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The adapter is reused when present so the RecyclerView keeps its state, then the scroll
     * position is restored and autoplay is tried if a service is connected.
     */
    private void setupPlaylistAdapter()
    {
        if (playlistView == null)
        {
            return;
        }
        // The activity is passed twice, as the row-click listener and as the context-menu
        // listener.
        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter listAdapter = new PlaylistAdapter(Shoutcastradio_1594225922_6928309611.this, this, this, playlist, R.layout
                    .audio_list_row_shoutcastradio_1594225922_6928309611);
            playlistView.setAdapter(listAdapter);
        }
        else
        {
            // Change the current adapter instead of creating a new one.
            PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Start playback if requested.
        if ((playlist != null) && (audioService != null))
        {
            // An explicit track from the launch intent is played only if the service is stopped,
            // or is paused on a different playlist. In every other case the request is dropped,
            // and the index is cleared either way.
            if (pendingAutoPlayTrack >= 0)
            {
                // Kick off the selected track.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                // No explicit track and no autoplay: the method returns and shouldAutoPlay stays
                // false.
                if (!shouldAutoPlay)
                {
                    return;
                }
                // Kick off the first track.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(0);
                }
            }
            // Any attempt consumes the autoplay flag.
            shouldAutoPlay = false;
        }
    }

    /**
     * RecyclerView reports NO_POSITION (-1) for a row that is no longer bound, and that case is
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row; every entry stores the row position as its item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, while notification and alarm sounds do not.
        if (this.ringtoneAllowed && hasPhoneService())
        {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed)
        {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed)
        {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position, and -1 goes to super. Branches that break return true at
     * the end, the download, pin and delete branches return true right away, and unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int id = item.getItemId();
        if (id != -1)
        {
            boolean refresh;
            String nowPlayingText;
            switch (item.getGroupId())
            {
                // The three sound types use the same flow: write-settings access first, which API
                // 23 and later need, then storage permission, then setRingtone. Codes 1, 2 and 3
                // carry the type through the permission callbacks.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Builds a play request for this track and has the cache service download it with
                // that request attached, to be started with autoplay. Only downloadable tracks
                // that are not live streams qualify.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so it
                            // is not matched with an existing one that has an equal intent.
                            int requestCode = IdGenerator.next();
                            Playlist itemPlaylist = playlist;
                            String title = trackItem.title;

                            // Construct the intent that will later play the active item.
                            Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1594225922_6928309611_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                            }

                            // Construct the intent that will later reload the playlist.
                            Intent loadIntent = Shoutcastradio_1594225922_6928309611_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1594225922_6928309611_playlist.json");
                            // The play request also carries a PendingIntent for the manager's load
                            // intent for this screen's playlist file.
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            String uri = trackItem.uri;
                            PendingIntent playAction = PendingIntent.getService(Shoutcastradio_1594225922_6928309611.this, requestCode, playIntent, 0);
                            if (playAction != null)
                            {
                                // When the cache service is not bound yet, the download goes
                                // through a DOWNLOAD intent with the same autoplay data; otherwise
                                // the bound service is called directly.
                                if (audioCacheService == null)
                                {
                                    // Cache service not ready. Let the service handle the download.
                                    intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService
                                            .class);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", uri);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", playAction);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.download(uri, false, true, playAction);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadIfAbsent(trackItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                // Pinning needs the bound cache service; there is no intent fallback.
                case MENU_GROUP_PIN:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            audioCacheService.setItemPinned(trackItem.uri, true);
                        }
                    }
                    return true;

                // Deletion uses the bound service, or a DELETE intent when it is not bound.
                case MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(trackItem.uri);
                            }
                        }
                    }
                    return true;

                // Pause and stop only act when the row is the service's current track in this same
                // playlist.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentPlaylistIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentPlaylistIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Forward and play both start the chosen row.
                case MENU_GROUP_FORWARD:
                    // Fall through to play item.

                case MENU_GROUP_PLAY:
                    playTrackAt(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // For the service's current track, playback is reset and its saved progress set to
                // 0. For any other row only the progress is reset, which needs the bound cache
                // service. The list is redrawn when anything changed.
                case MENU_GROUP_RESET:
                    refresh = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentPlaylistIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // The item is stored before showDialog(3) because onPrepareDialog reads it to
                // start the lookup.
                case MENU_GROUP_ITEM_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The share intent is built only when the row's item exists, and a missing
                // playlist or item shows an error message instead.
                case MENU_GROUP_SHARE:
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null)
                            {
                                nowPlayingText = buildNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control-bar buttons by their view ids.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands our playlist to the service and asks it to play the current index.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                    // getCurrentIndex may be -1 when the playlist has no current track, as checked
                    // in the share action; a missing playlist sends 0.
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, previous and next are sent to it. Otherwise
                // only the playlist's own current index moves and the list is redrawn, without
                // playing.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Alter the UI list and the stored playlist, but don't actually play.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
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
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Alter the UI list and the stored playlist, but don't actually play.
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Shoutcastradio_1594225922_6928309611.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a message.
                if (((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
                // reads as OFF, so the first tap sets ONE_TRACK.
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


    /**
     * Mirrors the audio service's broadcasts in the controls, but only while the service's
     * playlist is this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action is dropped unless isCurrentPlaylistPlaying, so events from another
            // screen's playlist change nothing here.
            String action = intent.getAction();

            // Don't bother if this isn't the current playlist playing.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for a name the enum does not have.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While preparing, the title comes from the service, pause is shown and the
                    // progress resets to 0:00.
                    case Preparing:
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
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // On stop the title is cleared, unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If the top line does not say No Track, clear it.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Synchronize the adapter with any state changes.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String durationText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(durationText);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    String durationText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(durationText);
                }
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Get the text for the current item.
                String nowPlaying = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one is blanked while the service is
                // stopped, unless the title already shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do for a track change.
            }
            else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the service's message; a null message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Label for the messages about the three sound types. Any other type throws
     * IllegalArgumentException; setRingtone only passes TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int type)
    {
        String str;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }

    /**
     * From API 23 on, changing system sounds needs the special WRITE_SETTINGS access checked by
     * Settings.System.canWrite; earlier versions grant it at install.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request is recorded first, because the permission callback and the explanation dialog
     * read it later. With storage permission already granted the sound is set at once; otherwise
     * an explanation dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index)
    {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                .PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRequestType = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why the permission is needed, then request it if they agree.
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which still equals
                                // requestCode unless another request has replaced it meanwhile.
                                ActivityCompat.requestPermissions(Shoutcastradio_1594225922_6928309611.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(Shoutcastradio_1594225922_6928309611.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * WRITE_SETTINGS cannot be requested at runtime; the user grants it on the system settings
     * screen for this package. The return arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;

        // Explain to the user why the permission is needed, then open the settings screen if they agree.
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantPermissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantPermissionIntent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                        startActivityForResult(grantPermissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel, told apart by which. Back or a tap outside the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface
            .OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * False only when the TelephonyManager reports PHONE_TYPE_NONE; any other phone type, or no
     * manager at all, gives true.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            switch (manager.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;

                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * MEDIA_MOUNTED means the shared storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted()
    {
        String extStorage = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorage);
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. Each failed check shows its own message. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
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
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds can be set without telephony; only the
                        // ringtone needs it.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // Start the service that sets the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            int msgTagId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, msgTagId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    int msgTagId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgTagId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int msgTagId = R.string.error_no_playlist;
                Toast.makeText(this, msgTagId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the title view is not found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is taken from the
     * service only when trackTitleView is null, which is after onStop or playTrackAt dropped it. A
     * position of -1 shows as 0:00.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isCurrentPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                String currentTimeText = (currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00";
                setCurrentTimeText(currentTimeText);
                final boolean isPlaying = audioService.isPlaying();
                if (isPlaying && (currentTimeView != null))
                {
                    // Starts the one-second progress loop; progressUpdater posts itself again
                    // while playback continues.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Play shows when not playing or when the service plays another list, and pause shows
        // otherwise; exactly one of the two is visible.
        boolean showPlay = !isPlaying || !isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The time view is looked up once and kept until onStop.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * The timer is stopped and the time made visible only once the time view has been found.
     */
    private void stopBlinking()
    {
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar, looking it up the first time, and the time text to the start.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service position each second while it plays, updating the seek bar and the time
     * text, or only the time text when there is no seek bar. It stops posting itself once the
     * service is no longer playing.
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
                    int mCurrentPosition = audioService.getPosition();
                    if (mCurrentPosition != -1)
                    {
                        // Update the playback position in UI.
                        seekBar.setProgress(mCurrentPosition);
                        String currentTimeText = TimeFormatter.format(mCurrentPosition);
                        setCurrentTimeText(currentTimeText);
                    }
                    else
                    {
                        // Update the playback position in UI.
                        seekBar.setProgress(mCurrentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Call back in 1 second.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        String currentTimeText = TimeFormatter.format(currentTime);
                        setCurrentTimeText(currentTimeText);
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1 (no such row) becomes 0, so a restore
            // scrolls to the top.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
            {
                firstVisibleItemIndex = 0;
            }

            // Save the list position and the player state.
            SharedPreferences prefs = Shoutcastradio_1594225922_6928309611.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null)
                    {
                        // The player state name and the current index are stored next to the list
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes the row current, then, if the adapter has an item there and the service is connected,
     * gives the service this playlist and asks it to play that index.
     */
    private void playTrackAt(int index)
    {
        // Recalculate the track number.
        if (playlist != null)
        {
            // The index is set even when no service is connected, so the list shows the selection.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            // Make sure the new item is playing immediately.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // Ask audio service to play this track.
            Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1594225922_6928309611.this, audioService.getClass());
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes updatePlaybackUi take the new title from the service.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, so onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sends an EXPAND request to the playlist manager. A descriptor playlist with the path, modes
     * and owner is set as the manager's current playlist before the intent starts, and the intent
     * carries the four resource array ids and the file name. The answer arrives as an EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225922_6928309611.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1594225922_6928309611_PlaylistManager.class);

        // Fill in the playlist details.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Shoutcastradio_1594225922_6928309611.this);
        playlistExpander.path = "Shoutcastradio_1594225922_6928309611/radio_playlist_5";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        Class activityClass = this.getClass();
        playlistExpander.ownerClassName = activityClass.getName();
        Shoutcastradio_1594225922_6928309611_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array
                .Shoutcastradio_1594225922_6928309611_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Shoutcastradio_1594225922_6928309611_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Shoutcastradio_1594225922_6928309611_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Shoutcastradio_1594225922_6928309611_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594225922_6928309611_playlist.json");
        // Asks the manager to save the expanded list, so PlaylistManagerReceiver does not save it
        // again.
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With the menu item present, its action view becomes a progress spinner and the flag is
     * cleared. Otherwise the flag records the request: for example, a call from onCreate sets
     * refreshSpinning, and onCreateOptionsMenu later calls this again and clears it.
     */
    private void startRefreshAnimation()
    {
        // Start the refresh animation, or remember to start it once the menu item exists.
        boolean needsUpdate = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needsUpdate = false;
        }
        refreshSpinning = needsUpdate;
    }

    /**
     * Removing the action view brings back the item's icon, and the deferred-start flag is cleared
     * too.
     */
    private void stopRefreshAnimation()
    {
        // Stop the refresh animation.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }
}
