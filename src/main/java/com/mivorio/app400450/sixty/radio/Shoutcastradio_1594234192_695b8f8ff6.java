/*
 * Drives a radio screen that lists stations or tracks, plays them through a bound AudioService and
 * keeps its controls in step with that service. The list comes either straight from resource
 * arrays or, when it is expandable, from a separate playlist manager service; that service answers
 * with local broadcasts, which PlaylistManagerReceiver handles. Each new list is handed both to
 * the audio service and to a PlaylistAdapter. Playback state, position and now-playing text come
 * back through AudioServiceReceiver and a once-per-second progress runnable. Services are bound
 * and receivers registered in onStart and released in onStop, so the fields that point at them are
 * null outside that window.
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
 * Serves as the click, row-click and row context-menu listener all at once, so refreshAdapter
 * passes this activity into both listener slots of the PlaylistAdapter it creates.
 */
public class Shoutcastradio_1594234192_695b8f8ff6 extends MivorioActivity
        implements  View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {
    /**
     * Station icon resource id. It stays -1 until onCreate fills it from StationNames, and it is
     * later passed to StationNames.getName to build fallback share text when nothing is playing.
     */
    int appIconRes = -1;

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Pending ringtone request. The code is 1, 2 or 3 (ringtone, notification, alarm) and the arg
     * is the track index. Both go back to -1 whenever a request finishes, is refused or is
     * cancelled. They must survive the trip to the system write-settings screen, because
     * onActivityResult reads them back to continue the flow.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    private int toolbarColor;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text written to the title view. It is saved in the instance state and compared with the
     * no_track string when a stopped player decides whether to blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The content of the track info dialog lives in these fields rather than in the dialog, so
     * onPrepareDialog can rebuild it after recreation. onSaveInstanceState writes every one of
     * them and onCreate reads them back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, or null. While it is non-null it is saved, and after
     * recreation its presence makes the first playlist load use a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a callback delivers its result.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose metadata lookup returned nothing. A later info request for the
     * same URI shows the dialog at once with empty metadata instead of starting another task.
     */
    volatile String lastBadHtml;
    /**
     * True when the list is built by the playlist manager service instead of straight from
     * resources. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track plays once both the list and the service are ready. It is true
     * only on a fresh launch that did not come from the notification.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Decides whether the refresh menu item is kept; progressWhenReady remembers a spinner request
     * made before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Looked up only when a Stopped state arrives, so until then progress updates reach the time
     * text alone.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set only while bound. Most handlers check it for null and do nothing without it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistLoader pendingLoader;
    /**
     * View lookups are cached lazily. onStop drops trackTitleView and seekBar so they are found
     * again later. playTrack also clears trackTitleView, which makes the next updateNowPlayingUi
     * rewrite the title from the service.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One Toast object reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyToolbarTheme replaces them from the theme or from the toolbar
     * swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested stops onStart and
     * playTrack from binding a second time while a bind is still pending. Both reset in onStop
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    /**
     * These three gate the ringtone, notification-sound and alarm entries in the row context menu,
     * and they also gate the handlers for those entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the share entry in the row context menu; shareMenuEnabled decides whether
     * the toolbar share item is kept and pinned as an action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True while dialog 2 should be on screen. Its OK and cancel listeners clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean timeTextVisible = false;

    /**
     * Created together with the activity, so its posts run on the thread that built it. Lookup
     * callbacks route their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation as read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1 for none. It takes priority over
     * autoPlayOnStart and is cleared after the first attempt.
     */
    private int autoPlayTrack = -1;

    /*
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, marks it bound and refreshes the
        // controls. If this list is paused in the service, it restarts the blinker. It then
        // settles which list the service holds and runs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef may yield null, so every later step checks audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list. If the service already holds a
                // matching list, its object is kept, and this screen and its adapter adopt it so
                // both share one instance. A service holding some other list is left alone here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Computed after the adoption above, so a service that is paused on this same list
                // does not restart. Example: a service paused on a different list gives true, and
                // a playing service gives false.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both branches clear their flags whether or not a track played, so auto-play is
                // tried once. It runs either here or in refreshAdapter, whichever first sees both
                // the list and the service.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /*
     * Defines callbacks for the cache service binding, passed to bindService().
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // selectFile runs before loadInBackground on every connection, and the two calls name
            // different files.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadInBackground("Shoutcastradio_1594234192_695b8f8ff6_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any pending loader is forgotten along with the binding.
            pendingLoader = null;
        }
    };

    /*
     * Blinks the time text to indicate paused state.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // Each tick flips the time text between shown and hidden, and ticks are skipped
                // until the view has been looked up. A stop can leave the text hidden, so every
                // caller that stops the blinker sets the view VISIBLE again.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                    timeTextVisible = !timeTextVisible;
                }
            }
    });

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * To set the system ringtone, notification sound, or alarm sound,
     * we need to confirm that the app has "android.permission.WRITE_EXTERNAL_STORAGE"
     * permission. If not, we request permission and then attempt to set
     * the ringtone in the permission callback.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The request is recorded before branching, so the dialog listener,
        // onRequestPermissionsResult and onActivityResult can all recover the type and the track.
        permissionRequestCode = type;
        permissionRequestArg = trackIndex;
        // Without storage permission, the code handed to the system is the type itself (1 to 3),
        // and onRequestPermissionsResult maps it the same way as the switch below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // On the rationale path, the system request is made only after the user confirms.
                // The negative button, any other button or a cancel clears the pending request.
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1594234192_695b8f8ff6.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission previously granted
            switch (permissionRequestCode) {
                // Maps request codes to setRingtone types: 1 stays 1, 2 stays 2, and 3 becomes 4,
                // which getRingtoneTypeName names as the alarm sound. Any other code does nothing.
                case 1: setRingtone(trackIndex, 1); break;
                case 2: setRingtone(trackIndex, 2); break;
                case 3: setRingtone(trackIndex, 4); break;
                default:
            }

            // Cleared after the call, so a later activity result cannot repeat it.
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, with ageMillis as the maximum
     * age. The answer comes back as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void startPlaylistLoad(long ageMillis) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.action.LOAD", null,
            Shoutcastradio_1594234192_695b8f8ff6.this, Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1594234192_695b8f8ff6_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields from a stream lookup and swaps the progress dialog for the info
     * dialog. infoTask and trackInfoItem are cleared before the post, so the lookup already counts
     * as finished if the state is saved in between.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 shows progress, dialog 2 shows the track info.
                    removeDialog(3);

                    String describe = "";
                    // Metadata counts as missing when it is null or is the shared empty instance,
                    // compared by reference. In that case only the station title shows and the
                    // Shoutcast section stays empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Station A" with song title "Song B" gives "Station
                        // A", a blank line, then "Song B". An empty song title leaves just the
                        // item title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                        // Builds five lines from formatted string resources: online or offline
                        // depending on whether status is non-zero, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        describe = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = describe;
                    // Stream lookups carry no tags, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result starts the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to this screen's list, to the service's list if there is one, and to
     * the PLAYLIST_MODE preference. The toast shows only for a non-empty message. Both lists are
     * set because they may be separate objects.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;

        if (pl != null) {
            pl.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the preference is stored by the time this
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode, except that the service receives the mode through
     * setRepeatMode and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null lastBadHtml counts as
     * different, so the first lookup for any stream runs.
     */
    private boolean isDifferentFromLastBad(String html) {
        String lastBad = lastBadHtml;

        return html != null && !html.equals(lastBad);
    }

    /**
     * The positive and negative buttons share one listener, which tells them apart by its which
     * argument. Back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands a newly loaded or expanded list to the service. If the service holds a list equal
     * neither to the current one nor to the new one, nothing changes. When the service's list
     * is the current list object itself, no index is carried over.
     */
    private void setPlaylistFromService(Playlist listValue) {
        if (audioService != null && listValue != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                // Index carry-over runs only when the service holds some other list. That list
                // must still be the same as the new one, otherwise the method returns without
                // handing anything over.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(listValue)) {
                        return;
                    }

                    // Starts from the service list's cursor and trusts it only if it is set and
                    // points at the item the service is playing. Otherwise the playing item is
                    // searched for in the new list, first as an item and then by URI. Example:
                    // cursor 2 holds a different item from the one playing, which sits at 5 in the
                    // new list, so the result is 5. No playing item gives -1.
                    int index = current.getCurrentIndex();
                    AudioItem item = null;

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        item = audioService.getCurrentItem();

                        if (item != null) {
                            index = listValue.indexOf(item);

                            if (index == -1) {
                                index = listValue.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold leaves its cursor unchanged.
                    if (listValue.isValidIndex(index)) {
                        listValue.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the new list whenever the service had a
                // list.
                listValue.playerState = audioService.getState();
            }

            // Reached whenever both the service and the new list are non-null and the early return
            // did not fire, including when the service had no list at all.
            audioService.setPlaylist(listValue);
            audioService.playerType = 3;
		}
	}

    /**
     * Looks the time view up once and reuses it; while the view is absent, nothing is written.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A hintColor of -1 means there is no swatch: the toolbar theme's text color is used, and if
     * the theme attribute resolves to 0 the previous primaryColor stays. Any other value becomes
     * primaryColor directly. The accent is the theme's tint for that primary color. The play,
     * pause and stop icons and the title and time texts are all tinted with the primary color.
     */
    private void applyToolbarTheme(int hintColor) {
        if (hintColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (0 != themeAttr) {
                Context theme = ThemeUtils.getThemedContext(this, themeAttr);
                hintColor = ThemeUtils.getTextColor(theme);
                primaryColor = hintColor;
            }
        } else {
            primaryColor = hintColor;
        }

        accentColor = primaryColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (0 != themeAttr) {
            Context theme = ThemeUtils.getThemedContext(this, themeAttr);
            accentColor = ThemeUtils.getTintColor(theme, primaryColor);
        }

        ImageView currentImage = (ImageView) findViewById(R.id.play);

        if (currentImage != null) {
            // SRC_IN keeps the icon's shape and fills its pixels with the color.
            currentImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        currentImage = (ImageView) findViewById(R.id.pause);

        if (currentImage != null) {
            currentImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView) findViewById(R.id.track_title);

        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }

        currentText = (TextView) findViewById(R.id.time_current);

        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }

        currentImage = (ImageView) findViewById(R.id.stop);

        if (currentImage != null) {
            currentImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid item, not a live
     * stream, and for type 1 a phone radio. Each failure shows its own long toast. Only when every
     * check passes does SetRingtoneService receive the item, the list folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position becomes a null item and ends at the "could not get
                // selected item" toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                             .show();
                    } else if (!hasTelephony() && type == 1) {
                        // Only the ringtone (type 1) needs telephony; notification and alarm
                        // sounds are allowed on devices without it.
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG)
                             .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                         .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Builds the share line for an item. The title comes first, then whichever of artist, album
     * and year are non-empty, joined by commas inside parentheses, then the URI when it is
     * shareable. Everything is wrapped in the listening_to string. Example: title "T", artist "A",
     * empty album and year "1999" give "T (A, 1999)". An untitled item uses its URI alone, and a
     * null item gives an empty name.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        String name = "";
        String artist = "";
        String album = "";
        String genre = "";

        if (item != null) {
            name = item.title;

            if (name != null && name.length() > 0) {
                artist = item.artist;
                album = item.album;
                // genre holds item.year.
                genre = item.year;
                int aLen = 0;
                int bLen = 0;
                int cLen = 0;

                if (artist != null) {
                    aLen = artist.length();
                }

                if (album != null) {
                    bLen = album.length();
                }

                if (genre != null) {
                    cLen = genre.length();
                }

                if (aLen > 0 || bLen > 0 || cLen > 0) {
                    String detail = name + " (";

                    if (aLen > 0) {
                        detail += artist;

                        if (bLen > 0) {
                            detail += ", " + album;
                        }

                        if (cLen > 0) {
                            detail += ", " + genre;
                        }
                    } else if (bLen > 0) {
                        detail += album;

                        if (cLen > 0) {
                            detail += ", " + genre;
                        }
                    } else {
                        // Reached only when the year is the one non-empty detail.
                        detail += genre;
                    }

                    name = detail + ")";
                }

                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
            } else {
                name = item.uri;

                // An untitled item with no URI gives an empty name, so the text is the bare
                // listening_to format.
                if (name == null || name.length() == 0) {
                    name = "";
                }
            }
        }

        text = getString(R.string.listening_to, name);

        return text;
    }

    /**
     * Moves this list's cursor to index, hands the whole list to the service with auto-resume off,
     * and sends a play intent carrying the index. The item is read from the adapter, so nothing
     * plays before the adapter exists or while the service is unbound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass());
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateNowPlayingUi look the view up
            // again and write the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Accepts the setRingtone type values 1, 2 and 4; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
        case 1:
            name = getString(R.string.ringtone);
            break;

        case 2:
            name = getString(R.string.notification_sound);
            break;

        case 4:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a list description (path, automatic source, current shuffle mode, repeat off, owner
     * class) and publishes it as the manager's current playlist. It then sends EXPAND with the
     * four resource arrays and a request to save afterwards. The playlist field is not touched
     * here; the result arrives later as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594234192_695b8f8ff6/radio_playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // This local variable shadows the field.
        Playlist playlist = expander.build();
        Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1594234192_695b8f8ff6_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1594234192_695b8f8ff6_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594234192_695b8f8ff6_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594234192_695b8f8ff6_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594234192_695b8f8ff6_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or defers it until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as both the item-click and the context-menu
     * listener; later calls only swap its list. The saved scroll position is restored every time.
     * Any pending auto-play then runs, but only if the service is already bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(Shoutcastradio_1594234192_695b8f8ff6.this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1594234192_695b8f8ff6));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsActive = playlist.matches(servicePlaylist);

                // Auto-play fires only when the service is stopped, or paused on a different list.
                // The flags are cleared either way, so it is attempted once.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsActive)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsActive = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsActive)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A fixed preferences name holds the playlist and repeat modes. The scroll position goes to
     * getPreferences(Context.MODE_PRIVATE), which is kept per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode for lists built by expansion, loading or resources, and for the
     * shuffle toggle when no list is loaded.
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
     * Reads the listIndex saved by saveListPosition from the per-activity preferences, or 0 if it
     * was never saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible the layout manager gives
     * -1, which is stored as 0. When a list exists, its player state name and cursor are stored
     * too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * True when the service is bound and its list matches this screen's list. This gates service
     * broadcasts, control updates and the routing of prev and next.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean has = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return has;
    }

    /**
     * Compares against the exact "mounted" state, so read-only media do not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the progress layout into the refresh item's action view. With no menu item yet, it sets
     * progressWhenReady instead, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner requested before the menu was built will not
     * appear afterwards.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. The title is written only when its view is not
     * cached, and a position of -1 shows "0:00". While the service is playing, the first progress
     * tick is scheduled one second out. Play and pause buttons follow the playing state.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // progressRunnable reposts itself every 1000 ms for as long as the service
                        // reports that it is playing.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ticks once a second. It reads the service position, moves the seek bar if one has been
     * found, and writes the time text, showing -1 as "0:00". It reposts itself only while the
     * service is playing, so a pause or stop ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean enabled) {
        // Make sure Play button is visible if playing isn't started, or
        // the playlist isn't set yet. Otherwise hide the Play button.

        enabled = enabled && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Turn on the Pause button if playing has started, and make sure the
        // defined audio is the currently playing audio.

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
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

    /**
     * Records the pending request the same way setRingtoneWithPermission does, then asks the user
     * before opening the system write-settings screen for this package with request code 50.
     * onActivityResult picks the flow up from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionRequestArg = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestArg = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * Request codes 1 to 3 are the ones setRingtoneWithPermission passes. The track index comes
     * from permissionRequestArg, and code 3 maps to setRingtone type 4. Any other code goes to the
     * superclass. Pending state is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is still pending, the storage-permission step runs with the saved type and track;
     * otherwise the pending request is dropped. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594234192_695b8f8ff6_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared checker, passing the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A main color of -1 leaves the controls background unchanged. The action color always goes to
     * applyToolbarTheme, where -1 means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int actionColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);

            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(actionColor);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. The
     * recycler and its layout manager exist before any refreshAdapter call. Saved state is
     * restored before deciding how the list is loaded. The method ends with the ad, the current
     * rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594234192_695b8f8ff6_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated layout declares; if inflation returns null, the
			// stub is hidden.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
        // The layout must provide the recycler, because later code reads its adapter directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = StationNames.getDefaultId(this);
        }

        boolean needTrackInfo = false;

		// Restores everything onSaveInstanceState wrote; needTrackInfo marks an info lookup that
		// was still running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status is pushed to the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		boolean shownFromNotification = false;

        if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			shownFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the notification, or a recreation after rotation, gives false, so
        // nothing auto-plays.
        autoPlayOnStart = savedInstanceState == null && !shownFromNotification;
        // If the manager is not already loading, an expandable list is loaded from the saved JSON
        // and a fixed list is built from resources at once. If the manager is loading, a fresh
        // start only recomputes whether the list is expandable, and the spinner restarts when
        // expansion is under way. In that case the list arrives later by broadcast.
        if (!Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594234192_695b8f8ff6_track_types, R.array.Shoutcastradio_1594234192_695b8f8ff6_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while the info dialog is showing or a lookup was pending, and
                // one day otherwise: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMilliSeconds = showingTrackInfo || needTrackInfo
                        ? 0 : 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMilliSeconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594234192_695b8f8ff6/radio_playlist_33";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594234192_695b8f8ff6_track_files,
                        R.array.Shoutcastradio_1594234192_695b8f8ff6_track_titles,
                        R.array.Shoutcastradio_1594234192_695b8f8ff6_track_descriptions,
                        R.array.Shoutcastradio_1594234192_695b8f8ff6_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // A list built from resources is ready immediately, so the adapter is filled here
                // instead of on a broadcast.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1594234192_695b8f8ff6_track_types, R.array.Shoutcastradio_1594234192_695b8f8ff6_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
		}

		// While this screen is in front, hardware volume keys change the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Stored as read at creation.
            lastRotation = display.getRotation();
        }

        // -1 asks for theme colors until the toolbar swatch supplies real ones through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Binds the audio service with player type 3 in the START intent, binds the cache service and
     * registers three local receivers. Each receiver is created only when its field is null, and
     * onStop unregisters and nulls them, so each is registered at most once between a start and a
     * stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                        audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                        audioFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                        audioFilter);
            }
        }

        // Refreshes the controls now, in case the service is already bound.
        updateNowPlayingUi();
    }

    /**
     * Acts only for an expandable list. It resets the ad helper, then re-expands if the manager's
     * last status was EXPANDED, or reloads with a one-day max age if it was SAVED. Any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
                startPlaylistLoad(MILLISECONDS_PER_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and player state on every pause; restoreScrollPosition reads them back.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The managed-dialog mechanism builds each dialog once per id, and onPrepareDialog fills its
     * content every time showDialog runs. The inflated info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear the flag, so the dialog does not
                                    // reappear after recreation.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a lookup stops the task and forgets the item. removeDialog
                // discards the dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty title shows the track_has_no_title string.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each of the five sections (artist, album, year, Shoutcast stats, description)
                // shows its heading, divider and text only when its field is non-empty, and hides
                // all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the view has laid out
                            // its new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                break;

            case 3:
                // Preparing the progress dialog starts the lookup for trackInfoItem, choosing the
                // task by the kind of item.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI failed last time skips the lookup and shows the
                        // dialog at once with empty metadata.
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        UrlInfoCallback callback = new UrlInfoCallback(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Asset paths get the list folder as a prefix when the folder is
                                // set: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }

                    break;
                }

                // Reached only when no item was pending, because the break above ends the case
                // otherwise. The posted removeDialog closes the progress dialog after prepare
                // returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
    }

    /*
     * Receives the metadata of a stream and shows it in the track info dialog.
     */
    final class StreamInfoCallback implements StreamInfoTask.ResolveListener {
        private final AudioItem item;

        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * An error is handled as a lookup that returned no metadata.
         */
        @Override
        public void onError(String url, int code) {
            onResolved(null);
        }

        @Override
        public void onResolved(TrackMetadata metadata) {
            // An empty result records the URI, so later info requests for this stream skip the
            // lookup.
            if (metadata == null || metadata == TrackMetadata.empty()) {
                lastBadHtml = item.uri;
            }

            showTrackInfoDialog(item, metadata);
        }
    }

    /*
     * Receives the tags of a file or asset and shows them in the track info dialog.
     */
    final class UrlInfoCallback implements TrackInfoCallback {
        private final AudioItem item;

        UrlInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo tags) {
            // Null tags leave every field null; the title then falls back to the item's own title.
            final String title = (tags != null) ? tags.title : null;
            final String artist = (tags != null) ? tags.artist : null;
            final String album = (tags != null) ? tags.album : null;
            final String year = (tags != null) ? tags.year : null;
            // Marks the lookup finished before the post, so a state save in between does not
            // record the item as pending.
            infoTask = null;
            trackInfoItem = null;

            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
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
     * Keeps the share item as an always-visible action when shareMenuEnabled is set, and removes
     * it otherwise. The refresh item stays only when needRefreshAction is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the superclass's three-argument variant, passing the inflater along.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * okay set to true means the item was handled here; otherwise the superclass gets it. The
     * shuffle entries leave okay false, so they also reach the superclass after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean okay = false;

        switch (item.getItemId()) {
        // This entry only shows the no_current_track toast.
        case R.id.goto_current_track:
            okay = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                 .show();
            break;

        case R.id.refresh:
            // The scroll row is saved before re-expanding, so refreshAdapter can restore it when
            // the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            okay = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat entries act only when a list is loaded.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                okay = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                okay = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                okay = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                        Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass()));
            }
            okay = true;
            break;

        case R.id.share:
            // The share text prefers the service's now-playing text wrapped in listening_to,
            // unless that text is empty or equals no_track, and adds the item's URI when it is
            // shareable. Without a current service track it uses this list's current item. If both
            // give nothing, it names the station from appIconRes.
            String nowPlayingText = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                nowPlayingText = audioService.getNowPlayingText();

                if (nowPlayingText == null || nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            okay = true;
            break;
        }

        return okay || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable list unless the manager is busy. It then cancels the cache task, unbinds
     * both services and unregisters the receivers. Finally it drops the cached views, stops the
     * blinker with the time text left visible and removes the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * Keys match those read in onCreate. The info dialog's scroll offset is stored only while that
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

        // The key is spelled LastBad7Html here and in onCreate, and the two must stay identical.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.play:
            // Play always hands this screen's list to the service before starting, so it takes
            // over from any other list. The index is the list's cursor, or 0 when there is no
            // list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass());
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                                        Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass()));
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                        Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass()));
            }
            break;

        case R.id.prev:
            // When the service plays this list, prev and next are sent to the service. Otherwise
            // only the local cursor moves and the rows are redrawn, and with no list at all a
            // toast shows.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                                        Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Shoutcastradio_1594234192_695b8f8ff6.this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
            break;

        case R.id.next:
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                                        Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Shoutcastradio_1594234192_695b8f8ff6.this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
            break;

        case R.id.indicator_shuffle:
            // Toggles between SEQUENTIAL and SHUFFLE; without a list, the current mode comes from
            // getPlaylistMode.
            if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                        R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, treating a missing
            // list as OFF, and toasts the new mode.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            }
            break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position plays through playTrack, which needs
        // the service to be bound.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action, so
     * onContextItemSelected recovers the row from getItemId. An invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and dispatches on the group id; -1 goes to the superclass.
     * okay starts true, so every group handled here reports the item as handled even when its own
     * checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean okay = true;
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;
        Intent intent;

        switch (menuItem.getGroupId()) {
        case 6: // track info
            // Showing dialog 3 makes onPrepareDialog start the lookup for trackInfoItem.
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            break;

        case 4: // share
            if (shareEnabled) {
                intent = null;

                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null) {
                        String nowPlayingText = getNowPlayingText(item);

                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, StationNames.getName(
                                    this, appIconRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                             .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;

        case 12: // download into the cache
            if (playlist != null) {
                item = playlist.getItem(position);

                // Only downloadable, non-live items are fetched. When the cache service is not
                // bound, a DOWNLOAD intent with autoplay off is sent to it instead of a direct
                // call.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadIfAbsent(item.uri);
                    }
                }
            }

            break;

        case 13: // cancel the download
            if (playlist != null && audioCacheService != null) {
                item = playlist.getItem(position);

                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }

            break;

        case 11: // download and play when ready
            if (playlist != null) {
                item = playlist.getItem(position);

                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Builds a PLAY intent for this track with its index, player type, list id,
                    // manager prefix and title. It is wrapped as a PendingIntent under a fresh
                    // request code, so it is a distinct PendingIntent, and handed to the cache
                    // service for autoplay.
                    int requestCode = IdGenerator.next();
                    Playlist listValue = playlist;
                    String audioTrackTitle = item.title;
                    intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
                        null, this, AudioService.class);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);

                    if (listValue != null) {
                        String listQualifier = listValue.id;
                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID", listQualifier);
                    }

                    String listActionPrefix = Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getActionPrefix();
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX", listActionPrefix);

                    if (audioTrackTitle != null && !audioTrackTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", audioTrackTitle);
                    }

                    // A second PendingIntent, which reloads the saved list JSON, travels inside
                    // the play intent under its own fresh request code.
                    Intent loadIntent = Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.createLoadIntent(this,
                        "Shoutcastradio_1594234192_695b8f8ff6_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    // A bound cache service gets a direct call. Otherwise the DOWNLOAD intent
                    // carries autoplay true along with the play PendingIntent.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        } else {
                            Intent i = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

        case 19: // delete from the cache
            if (playlist != null) {
                item = playlist.getItem(position);

                if (item != null) {
                    // The item is deleted with a direct call when the cache service is bound, and
                    // through a DELETE intent otherwise.
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", item.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteItem(item.uri);
                    }
                }
            }

            break;

        // Groups 14 and 15 both play the row.
        case 14: // play
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 17: // stop
            // Stop and pause act only on the row the service is currently playing from this list.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null,
                                        Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass()));
            }

            break;

        case 16: // pause
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null,
                                        Shoutcastradio_1594234192_695b8f8ff6.this, audioService.getClass()));
            }

            break;

        // For the current row, the service rewinds and the row's cache progress is zeroed. For any
        // other row only the cache progress is zeroed, which needs the cache service. Rows are
        // redrawn only if something was reset.
        case 18: // reset position
            if (audioService != null && playlist != null) {
                boolean reset = false;

                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    reset = true;
                }

                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        // Ringtone flows check write-settings first and storage permission second; the three
        // groups pass codes 1, 2 and 3.
        case 1: // ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2: // notification sound
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3: // alarm sound
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        default:
            okay = super.onContextItemSelected(menuItem);
            break;
        }

        return okay;
    }

    /**
     * BroadcastReceiver to receive broadcast events from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this list.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // any other string.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                // Stopped resets the seek bar and time, shows play and ends blinking. It blanks
                // the title unless the title is absent or already no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        ;
                    } else {
                        setTrackTitle("");
                    }

                    break;

                // Paused shows play and blinks the time text.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }

                    break;

                // Preparing shows the new track's text and the pause button, and resets progress
                // to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // Playing goes through updateNowPlayingUi, which starts the one-second progress
                // ticks.
                case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;
                }

                // Rows are redrawn after every state change, so their per-row indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                           && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the stopped player's status text instead of the now-playing text.
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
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

            if (!"com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no list or holds one
                // matching the old list.
                boolean serviceMatchesList = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                // A loaded list always gets repeat OFF and the shuffle mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist listValue = Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getCurrentPlaylist();

                if (listValue != null) {
                    playlist = listValue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // First the service is offered the list, with index carry-over. Then the
                    // adapter is refreshed and the list is saved. If the service had been
                    // following the old list, the new list is also set on it directly.
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (serviceMatchesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so the list is built by expansion.
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the loaded case, but without a save here, because the expand
                // request already asked the manager to save.
                boolean serviceMatchesList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist listValue = Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.getCurrentPlaylist();

                if (listValue != null) {
                    playlist = listValue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshAdapter();

                    if (serviceMatchesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local statusText shadows the field here. The status name must match a
                // PlaylistStatus constant, and only ERROR_EXPANDING changes anything: it stops the
                // spinner.
                String statusText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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
     * Sets this list as the manager's current playlist before sending the SAVE intent, which names
     * the JSON file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594234192_695b8f8ff6.PlaylistManager.action.SAVE", null,
            Shoutcastradio_1594234192_695b8f8ff6.this, Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1594234192_695b8f8ff6_playlist.json");
        Shoutcastradio_1594234192_695b8f8ff6_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /*
     * Syncs the cache states of the playlist's items in a background thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose list and services the task reads.
         */
        Shoutcastradio_1594234192_695b8f8ff6 host;

        /**
         * Walks every item of the host's list, stopping early if cancelled, and brings its cache
         * record in line; the result says whether any record changed. It needs the cache service.
         * When the audio service is bound too, it also updates play-state records.
         */
        @Override
        protected Object doInBackground(Object[] arrayOfObject) {
            Boolean changed = false;

			if (host.playlist != null) {
				if (host.audioCacheService != null) {
					// cleanupEnabled decides whether a downloaded file on disk may keep an item
					// pinned; queueEnabled lets queued items start downloading.
					boolean cleanupEnabled = CacheSettings.isCacheEnabled();
					boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

					if (host.audioService != null) {
						boolean playlistMatches = host.playlist.matches(host.audioService.getPlaylist());
						// When the service plays another list, AudioItem.empty() is used as the
						// current item, and currentItem is only ever read together with
						// playlistMatches.
						AudioItem currentAudioItem = playlistMatches ? host.audioService.getCurrentItem() : AudioItem.empty();
						int count = host.playlist.size();

						for (int index = 0; index < count && !isCancelled(); ++index) {
							AudioItem item = host.playlist.getItem(index);

							if (item != null) {
								String key = item.uri;
								boolean currentItem = item.matches(currentAudioItem);

								if (host.audioCacheService.hasItem(key)) {
									CacheItem cacheItem = host.audioCacheService.getItem(key);

									// A pinned record stays pinned only while cleanup is on and
									// its file exists. A downloaded, unpinned record is pinned if
									// its file exists, and reset to NONE otherwise. Example: with
									// cleanup off, every pinned record is unpinned and every
									// downloaded one becomes NONE.
									if (cacheItem.pinned) {
										boolean assetBacked = cleanupEnabled && isAssetBackedWithDownloadedState(host.audioCacheService, cacheItem);

										if (!assetBacked) {
											host.audioCacheService.setItemPinned(key, false);
											changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean assetBacked = cleanupEnabled && isAssetBackedWithDownloadedState(host.audioCacheService, cacheItem);

										if (assetBacked) {
											host.audioCacheService.setItemPinned(key, true);
										} else {
											host.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
										}

										changed = true;
									}

									CacheItem.CacheState cacheState = cacheItem.state;

									// Queue the download of queued items.
									if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && !item.type.isLiveStream()) {
											host.audioCacheService.downloadIfAbsent(item.uri);
										}
									} else if (cacheState == CacheItem.CacheState.PLAYING
											   || cacheState == CacheItem.CacheState.STREAMING) {
										// A PLAYING or STREAMING record that is not the service's
										// current item on this list becomes STOPPED.
										if (!playlistMatches || !currentItem) {
											host.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}

								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other service
								// state leaves the record as it is.
								if (playlistMatches && currentItem) {
									AudioCacheService service = null;
									CacheItem.CacheState currentState = null;

									if (host.audioService.isPlaying()) {
										if (host.audioService.isStreaming()) {
											service = host.audioCacheService;
											currentState = CacheItem.CacheState.STREAMING;
										} else {
											service = host.audioCacheService;
											currentState = CacheItem.CacheState.PLAYING;
										}
									} else if (host.audioService.isPaused()) {
										service = host.audioCacheService;
										currentState = CacheItem.CacheState.PAUSED;
									}

									if (service != null) {
										service.setItemState(key, currentState);
										changed = true;
									}
								}
							}
						}
					} else {
						// Without the audio service, only the pinning and downloaded-state rules
						// run.
						int count = host.playlist.size();

						for (int index = 0; index < count && !isCancelled(); ++index) {
							AudioItem item = host.playlist.getItem(index);

							if (item != null) {
								String key = item.uri;

								if (host.audioCacheService.hasItem(key)) {
									CacheItem cacheItem = host.audioCacheService.getItem(key);

									if (cacheItem.pinned) {
										boolean assetBacked = cleanupEnabled && isAssetBackedWithDownloadedState(host.audioCacheService, cacheItem);

										if (!assetBacked) {
											host.audioCacheService.setItemPinned(key, false);
											changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean assetBacked = cleanupEnabled && isAssetBackedWithDownloadedState(host.audioCacheService, cacheItem);

										if (assetBacked) {
											host.audioCacheService.setItemPinned(key, true);
										} else {
											host.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				} else if (host.playlist != null) {
                    AudioCacheService service = host.audioCacheService;
				}
			}

            return changed;
        }

		/**
		 * True when the record names a non-empty file that exists at the cache service's path for
		 * that file.
		 */
		private boolean isAssetBackedWithDownloadedState(AudioCacheService cache, CacheItem cacheItem) {
			return cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getFilePath(cacheItem.fileName)).exists();
		}

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the sync finished without being cancelled and changed at
         * least one record.
         */
        @Override
        protected void onPostExecute(Object changedResult) {
            if (!isCancelled()) {
                Boolean changed = (Boolean) changedResult;

                if (changed && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
