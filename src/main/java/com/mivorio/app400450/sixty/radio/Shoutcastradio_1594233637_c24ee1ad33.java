/*
 * Runs one radio-station screen: it lists the station's streams in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors playback in the
 * play/pause buttons, seek bar, time text and title. The playlist is built straight from resource
 * arrays, or, when expandable, by the PlaylistManager service, whose LOAD, EXPAND and SAVE intents
 * answer through local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver
 * updates the controls only while the service holds this activity's playlist. Context-menu actions
 * set sounds through SetRingtoneService after permission round trips, share text, manage cache
 * downloads, and fetch track info for managed dialogs 2 and 3. onStart binds both services and
 * registers the receivers; onStop undoes all of it.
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

import java.io.File;
import java.io.IOException;

public class Shoutcastradio_1594233637_c24ee1ad33 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity reports the same value from isToolbarEnabled.
     */
    private static boolean enabled = true;
    /**
     * Static checker that isParentReachable asks with the "material" key.
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();
    /**
     * Last swatch colour that onToolbarSwatchReady received other than -1; it is painted as the
     * background of the music_controls layout.
     */
    private int toolbarSwatchColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * This field and the six below hold what dialog 2 shows. The stream path (showTrackInfoDialog)
     * or the file path (the onTrackInfo callback) fills them, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is non-null only while a fetch
     * is pending, is saved as "GettingTrackInfo", and is cleared by every success, error and
     * cancel path.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling progress dialog 3 or destroying the activity cancels it
     * and sets it to null.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last item whose info fetch failed. A later request for a live stream with the
     * same uri skips the network and opens dialog 2 with empty metadata. Saved under the key
     * "LastBad7Html". Callbacks write it only inside runnables posted to uiHandler.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel clears it.
     * onPrepareDialog fills the view only while this is true, and onSaveInstanceState reads the
     * scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the PlaylistManager service rather than from resources
     * directly. It makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * -1 means unset; onCreate replaces it with StationNames' default id. The share actions use it
     * for the fallback text built from the station name.
     */
    int stationId = -1;
    /**
     * Together with the next field, this records the pending sound action (1 ringtone, 2
     * notification, 3 alarm) and its track index. They must survive the settings screen or
     * permission dialog. -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. Every use is
     * guarded, because binding is asynchronous and it may still be null after onCreate.
     */
    private AudioService audioService;
    /**
     * True only on a fresh launch that did not come from a notification. refreshPlaylistView or
     * onServiceConnected consumes it once, whichever has both playlist and service first.
     */
    private boolean shouldAutoPlay;
    private boolean retainingConfig;
    private PlayerType displayMode = PlayerType.STREAM;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
     * guards the gap between bindService and the connection, so onStart and playTrackAt do not
     * bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * This activity's playlist. onServiceConnected may replace it with the service's instance when
     * that list is the same station, so both share one object.
     */
    private Playlist playlist;
    private PlaylistLoader trackLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null until onCreateOptionsMenu runs, or when no
     * refresh action is needed. showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can show it once refreshItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh action. It is set in onCreate when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The views below are looked up lazily and re-fetched whenever null. onStop drops
     * trackTitleView and seekBar, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * baseColor tints the play, pause and stop icons and the title and time text.
     * applyToolbarTheme overwrites these initial values.
     */
    private int baseColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    /**
     * Feature switches for the sound-setting and share entries. onCreateContextMenu checks them
     * when it adds entries, and onContextItemSelected checks them again before it acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean showShareAction = true;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager, from onStart to onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound cache service, set in cacheConnection. When it is null, the cache actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;
    /**
     * Current phase of the time-text blink; the blinker runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables that info-fetch callbacks post
     * here run on the UI thread, where dialogs and toasts must be touched.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * priority over shouldAutoPlay and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share line for one item. The title is followed by a parenthesised list of
     * whichever of album, artist and year are non-empty, in that order and comma-separated, and
     * then by the uri when the item says it is shareable. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". With no title the uri alone is used. A null
     * item yields the listening_to format applied to an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are written only when at least one detail exists; with none, the bare
            // title is used.
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText = title + " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                }
                nowPlayingText += ")";
            } else {
                nowPlayingText = title;
            }
            // The uri is appended after a space, but only for items that report a shareable uri.
            if (item.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts setting a sound once WRITE_EXTERNAL_STORAGE is granted. The action and track are
     * stored first, because the rationale dialog and onRequestPermissionsResult finish the job
     * later. The request code equals the action (1, 2 or 3), which is how
     * onRequestPermissionsResult picks the sound type.
     */
    private void startSetSound(int action, int track) {
        permissionRequestCode = action;
        permissionRingtoneType = track;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first. OK requests
            // the permission, while Cancel, another button or back clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1594233637_c24ee1ad33.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        });
            } else {
                // Without a rationale, the permission is requested at once. The result arrives in
                // onRequestPermissionsResult, so this path returns before setting anything.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            }
            return;
        }
        // Permission already held: action 1, 2 or 3 maps to the ringtone, notification or alarm
        // type. Any other value sets nothing.
        switch (action) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The action is finished, so the pending pair is cleared to stop onActivityResult from
        // replaying it.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON no older than maxAgeMillis.
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594233637_c24ee1ad33_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Opens dialog 2 for a live stream from its resolved metadata. UI work is posted to uiHandler
     * because the resolve callback's thread is not assumed. The title gains a blank line and the
     * song title when the stream reports one. The stream block lists status, current and unique
     * listeners, peak, maximum and bitrate, each on its own line. Null or empty metadata leaves
     * that block empty, and onPrepareDialog then hides it.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        // Both are cleared before the post, so a recreation in between does not restart the fetch
        // from onCreate's restored pendingItem.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses progress dialog 3 and discards it, so the next
                    // showDialog(3) builds it fresh through onCreateDialog.
                    removeDialog(3);
                    String shoutcast = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year here; empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onCreateDialog the first time and onPrepareDialog every
                    // time, and onPrepareDialog copies the fields set above into the view.
                    showDialog(2);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, which may
     * be a different object. It stores the enum name under "PLAYLIST_MODE" in the shared prefs
     * file. The indicator button passes a toast message and the menu passes null, so only
     * indicator taps show a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the repeat mode through its setter rather than a field write. The mode is
     * also stored on this playlist and saved by name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and holds this playlist. Otherwise
     * play shows. Example: the service plays another station, isPlaying is true but thisPlaylist
     * is false, so play stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null url and for the uri recorded in lastFailedUrl; true otherwise.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package. It
     * returns under request code 0x32, and onActivityResult checks the permission again and
     * resumes startSetSound with the stored pair. Cancel, another button or back clears the pair.
     */
    private void requestWriteSettings(int action, int track) {
        permissionRequestCode = action;
        permissionRingtoneType = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse(
                                        "package:com.mivorio.app400450.sixty.radio"));
                                startActivityForResult(settingsIntent, 0x32);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored, so callers may pass null to mean no toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A swatch of -1 means the colour is taken from the text colour of the toolbar theme. If the
     * theme attribute is missing, baseColor keeps its previous value. onCreate calls this with -1,
     * and onToolbarSwatchReady calls it with the icon colour.
     */
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                baseColor = swatch;
            }
        } else {
            baseColor = swatch;
        }
        themedColor = baseColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), baseColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(baseColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(baseColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is not being set on a
     * device without telephony. Each failure shows a long toast and returns. Otherwise the item,
     * the playlist folder and the type go to SetRingtoneService, which answers through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int track, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Equivalent to "no telephony and type is ringtone", so notification and alarm sounds are
        // still allowed on devices without a phone.
        if (hasTelephony() ? false : type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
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
     * Makes the given index current, then takes the item from the adapter, so the adapter must
     * already be set. It returns silently when the item or the service is missing. The service
     * gets this playlist, player type 3 and auto-resume off. A PLAY intent is sent with
     * startService, which keeps the service running apart from any binding.
     */
    private void playTrackAt(final int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(track);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", track);
        startService(intent);
        // Dropping the cached view makes refreshPlaybackUi rewrite the title, because it sets the
        // title only when this field is null.
        trackTitleView = null;
        // If not yet bound, the same intent binds, and onServiceConnected refreshes the controls.
        // When already bound, they are refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored even if the view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException; setAsSound's callers pass only those three.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles AudioCacheService entries with the playlist on a background thread and returns a
     * Boolean telling whether anything changed. onPostExecute then redraws the list. The activity
     * field must be assigned before execute, because doInBackground dereferences it at once. Each
     * iteration checks isCancelled, so onStop's cancel ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1594233637_c24ee1ad33 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When isCacheEnabled is false, cacheExists stays false for every entry, so pinned
                // entries are unpinned and downloaded ones are reset to NONE. When
                // isAutoDownloadEnabled is true, queued entries are downloaded.
                boolean keepPlayed = CacheSettings.isCacheEnabled();
                boolean removeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // If the service is on another playlist, AudioItem.empty() stands in as its
                    // current item, so currentTrack is tested against the empty item in that case.
                    boolean thisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem listItem = activity.playlist.getItem(track);
                            if (listItem != null) {
                                String url = listItem.uri;
                                boolean currentTrack = listItem.matches(currentItem);
                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem item = activity.cacheService.getItem(url);
                                    // A pinned entry keeps its pin only when its cache file name
                                    // resolves to an existing file.
                                    if (item.pinned) {
                                        boolean cacheExists = false;
                                        if (keepPlayed && activity.cacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService
                                                    .getFilePath(item.fileName));
                                            cacheExists = cacheFile.exists();
                                        }
                                        if (!cacheExists) {
                                            activity.cacheService.setItemPinned(url, false);
                                            changed = true;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = false;
                                        if (keepPlayed && activity.cacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService
                                                    .getFilePath(item.fileName));
                                            cacheExists = cacheFile.exists();
                                        }
                                        if (cacheExists) {
                                            activity.cacheService.setItemPinned(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState state = item.state;
                                    // A queued entry is downloaded only when the item is
                                    // downloadable and not a live stream.
                                    if (removeQueued && state == CacheItem.CacheState.QUEUED) {
                                        if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                            activity.cacheService.downloadIfAbsent(listItem.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!thisPlaylist || !currentTrack) {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track takes its state from the live service:
                                // STREAMING or PLAYING while playing, PAUSED while paused. changed
                                // is set even when the stored state already matched.
                                if (thisPlaylist && currentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        changed = true;
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService
                                                    .setItemState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService
                                                    .setItemState(url, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        changed = true;
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem listItem = activity.playlist.getItem(track);
                            if (listItem != null) {
                                String url = listItem.uri;
                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem item = activity.cacheService.getItem(url);
                                    if (item.pinned) {
                                        boolean cacheExists = false;
                                        if (keepPlayed && activity.cacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService
                                                    .getFilePath(item.fileName));
                                            cacheExists = cacheFile.exists();
                                        }
                                        if (!cacheExists) {
                                            activity.cacheService.setItemPinned(url, false);
                                            changed = true;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = false;
                                        if (keepPlayed && activity.cacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService
                                                    .getFilePath(item.fileName));
                                            cacheExists = cacheFile.exists();
                                        }
                                        if (cacheExists) {
                                            activity.cacheService.setItemPinned(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService tacs = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Only an uncancelled run that changed something redraws the list; the cast expects
         * doInBackground's Boolean.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Hands the playlist to the audio service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a list that does not match the old playlist, it keeps its track
        // index only if that list is the same station as newPlaylist; otherwise the method returns
        // and the service keeps its own list. When the service has no list, newPlaylist is handed
        // over with no index search.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at its current item.
                    // Otherwise the current item is looked up in newPlaylist, first by item and
                    // then by uri. Example: the service reports index -1 but plays uri X, which
                    // sits at index 2 of newPlaylist, so index 2 becomes current.
                    int oldTrack = serviceList.getCurrentIndex();
                    if (oldTrack == -1 ||
                            !AudioItem.areSame(serviceList.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrack = newPlaylist.indexOf(currentItem);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                // The player state is copied so the list rows can show whether the service is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the PlaylistManager replies. LOADED and EXPANDED adopt the manager's current
     * playlist, force repeat off, apply getShuffleMode's value, sync it to the service and redraw.
     * NOT_LOADED falls back to expansion. An ERROR whose status is ERROR_EXPANDING hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist: the service takes the new one only if it had none or was on
                // this station.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static holder; expandPlaylist and
                // savePlaylist write the same holder.
                Playlist tmp = Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A list that has just loaded is written straight back through a SAVE request.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // When the service is paused on this playlist, the time text starts blinking,
                    // as it does in onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmp = Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status string it
                // does not know.
                String statusValue = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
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

    /**
     * Mirrors the audio service's broadcasts into the controls, but drops every broadcast while
     * the service is not on this playlist or either side is null. A state change updates the
     * buttons, time and title for that state and then redraws the list so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blink, and
                    // resets the seek bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // seekBar is looked up lazily only in the Stopped branch, so until a stop
                        // has been seen this reset is skipped.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which schedules the one-second
                        // progress updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the play button and blinks the time text until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, unless it already reads the no_track
                        // text, which stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped blanks the title, unless it already reads no_track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitleText(newText);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row tap plays that track.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items carry the track index as the item id and the action code as the group id, as
     * onCreateContextMenu adds them. Group 6 opens track info by storing pendingItem and showing
     * progress dialog 3, where onPrepareDialog starts the fetch. Groups 1 to 3 set sounds, 4
     * shares, 11 to 13 manage downloads, 14 to 18 control playback, and 19 deletes the cached
     * file. Unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != -1) {
            int action = item.getGroupId();
            if (action == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (action) {
                case 1:
                    // The switch is checked again here even though the entry was added only when
                    // enabled. Without write-settings access, the settings screen comes first and
                    // onActivityResult resumes.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(1, track);
                        } else {
                            requestWriteSettings(1, track);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(2, track);
                        } else {
                            requestWriteSettings(2, track);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(3, track);
                        } else {
                            requestWriteSettings(3, track);
                        }
                    }
                    return true;
                case 4:
                    // Shares the item's formatted line, or the station-name line when that comes
                    // out empty. A missing playlist or item gives an error toast instead of the
                    // share chooser.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        int msgResId = 0;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(track);
                            if (ai != null) {
                                String nowPlaying = formatNowPlaying(ai);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                msgResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgResId = R.string.error_no_playlist;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } else if (msgResId != 0) {
                            Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Downloads the item with auto-play. A PendingIntent that plays this track index
                // in player type 3 is handed to the cache service to fire when the download
                // completes. It also carries the playlist id, the manager prefix, the title and a
                // nested PendingIntent for the manager's load of the same JSON file.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise be treated as the same one.
                            int downloadId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1594233637_c24ee1ad33_playlist.json");
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, downloadId, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play intent starts
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                }
                // Download without auto-play. When bound, downloadIfAbsent skips items already
                // cached; unbound, a DOWNLOAD intent with AUTOPLAY false is sent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                            } else {
                                cacheService.downloadIfAbsent(audioItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; unbound, nothing happens.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                    playTrackAt(track);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause, and stop below, act only when the track is the service's current one on
                // this playlist; for any other row they do nothing.
                case 16: {
                    boolean thisPlaylist = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (thisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 17: {
                    boolean thisPlaylist = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (thisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                // For the service's current track, playback is reset and the stored progress
                // zeroed. For any other track only the stored progress is zeroed, and only when
                // the cache service is bound. The list is redrawn when either happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(track), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(track), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Delete goes to the bound cache service, or to a DELETE intent when unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", audioItem.uri);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The share action is kept with an icon when showShareAction is set. The refresh action is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * shown now. The three-argument superclass overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with a no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices count as handled only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // Share text comes from the service's now-playing text plus the current item's
            // shareable uri. Without a current service track it comes from the playlist's current
            // item. If both give nothing, the station name fills the listening_to format.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (ai.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += ai.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle choices apply the mode but leave handled false, so the superclass also
            // sees these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next drive the service only while it holds this playlist; otherwise they
     * just move this playlist's cursor and redraw, without playing. The shuffle indicator toggles,
     * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean thisPlaylist = isPlayingThisPlaylist();
                if (thisPlaylist) {
                    // isPlayingThisPlaylist being true guarantees audioService is non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                boolean thisPlaylist = isPlayingThisPlaylist();
                if (thisPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // The current shuffle mode is read from the playlist, or from getShuffleMode when
                // there is none.
                Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Compares playlist identity only, not play state: a stopped service still holding this
     * station's list counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return thisPlaylist;
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Builds the long-press menu for a valid row: group id = action code and item id = track
     * index, which onContextItemSelected reads back. Track info is offered only for a row whose
     * item exists, and the ringtone entry also needs telephony. An invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem listItem = playlist.getItem(i);
            if (listItem != null) {
                menu.setHeaderTitle(listItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594233637_c24ee1ad33_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * First publishes, in the manager's static holder, a playlist built from the expander's path,
     * source, modes and owner class. It then sends EXPAND with the four resource-array ids and the
     * JSON file name, asking the manager to save afterwards. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1594233637_c24ee1ad33/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffle = getShuffleMode();
        expander.shuffleMode = shuffle;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594233637_c24ee1ad33_track_files);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594233637_c24ee1ad33_track_titles);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594233637_c24ee1ad33_track_descriptions);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594233637_c24ee1ad33_track_types);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594233637_c24ee1ad33_playlist.json");
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and afterwards swaps the playlist into the existing adapter. It then restores the saved
     * scroll position. Auto-play runs only when both the playlist and the service are present;
     * otherwise the flags wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1594233637_c24ee1ad33));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = null;
            if (adapter != null) {
                playlistAdapter = (PlaylistAdapter) adapter;
            }
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track wins over shouldAutoPlay's track 0. Both flags are cleared even
            // when nothing plays, so the other path cannot start playback later.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on another playlist. Paused on this playlist means no auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrackAt(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    @SuppressWarnings("ResourceType")
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the "listIndex" row saved in this activity's own preferences, or to row 0 when
     * none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = 0;
            if (prefs != null) {
                index = prefs.getInt("listIndex", 0);
            }
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible and the layout
     * manager reports -1. With a playlist it also saves the player state name and current index.
     * playerState must be non-null, since name() is called on it.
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
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; otherwise only a phone type other
     * than NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * A read-only mount counts as unavailable, just as an absent card does.
     */
    private static boolean isExternalStorageMounted() {
        boolean externalStorageAvailable;
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        } else if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageAvailable = false;
        } else {
            externalStorageAvailable = false;
        }
        return externalStorageAvailable;
    }

    /**
     * With the menu item present, the progress layout replaces its icon now. Otherwise the flag
     * asks onCreateOptionsMenu to do it once the menu exists.
     */
    private void showRefreshProgress() {
        boolean needWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needWhenReady = false;
        }
        startProgressWhenReady = needWhenReady;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only while the service holds this
     * playlist. A position of -1 shows 0:00. While playing, progressUpdater is scheduled in one
     * second on the time view, which setCurrentTimeText has just looked up. The title is written
     * only when its view is not cached.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            boolean thisPlaylist = isPlayingThisPlaylist();
            if (thisPlaylist) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts this playlist in the manager's static holder first, because the SAVE intent names only
     * the file, and then starts the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.class);
        intent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1594233637_c24ee1ad33_playlist.json");
        Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect, takes the service from the binder and refreshes the controls, blinking the time
     * when paused on this station. If the service already holds a non-empty list for the same
     * station, that instance replaces ours and goes into the adapter, so both share one state. If
     * the service's list is missing or empty, ours is handed over.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Without a playlist the sync and auto-play below are left to refreshPlaylistView,
            // which runs once the playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null && tempPlaylist.size() != 0) {
                if (playlist.isSameAs(tempPlaylist)) {
                    playlist = tempPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(tempPlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
            }
            // Auto-play can start from here or from refreshPlaylistView, whichever runs second,
            // since each needs both the playlist and the service. Clearing both flags stops the
            // other path from starting playback again. As in refreshPlaylistView, it only plays
            // when the service is stopped, or paused on another playlist.
            boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    playTrackAt(0);
                }
                shouldAutoPlay = false;
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects "audio_cache.dat" and starts a background load of this station's cache
     * file; the cache actions and CacheSyncTask need this service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadInBackground("Shoutcastradio_1594233637_c24ee1ad33_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackLoader = null;
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible; onStop and non-paused states
     * stop it and leave the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service plays, so the loop ends on its own once playback stops. A position of
     * -1 shows 0:00. Without a seek bar it posts on currentTimeView, which refreshPlaybackUi has
     * already found.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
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
     * A swatch of -1 leaves the control background unchanged. The icon colour goes to
     * applyToolbarTheme, where -1 means the colour is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int icon) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(icon);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio controls, wires the buttons and list, fills the station id and restores
     * saved dialog, title and menu state. If the manager is not already loading, an expandable
     * playlist is loaded from its saved file; otherwise the playlist is built directly from
     * resources. If a load is in progress, only the flags are set on a fresh start, and the
     * spinner is shown while expanding. Results arrive through the receivers registered in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1594233637_c24ee1ad33_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the ids from their own layout, so the lookups
            // below find them.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        // The recycler must exist in audio_main; it is dereferenced without a null check here and
        // in playTrackAt.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a fetch was in progress; gettingTrackInfo then selects
            // the zero max age for the load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = (int) savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = (boolean) savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = (boolean) savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = (boolean) savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = (int) intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a first creation that did not come from a notification; recreation and
        // notification launches leave playback as it is.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        if (!Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594233637_c24ee1ad33_track_types,
                    R.array.Shoutcastradio_1594233637_c24ee1ad33_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, or 24 hours, normally, and 0 when track info was
                // being shown or fetched before recreation.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the expander builds the playlist straight from the file, title,
                // description and type arrays, with repeat off and the shuffle mode from
                // getShuffleMode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1594233637_c24ee1ad33/radio_playlist_31";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1594233637_c24ee1ad33_track_files,
                        R.array.Shoutcastradio_1594233637_c24ee1ad33_track_titles,
                        R.array.Shoutcastradio_1594233637_c24ee1ad33_track_descriptions,
                        R.array.Shoutcastradio_1594233637_c24ee1ad33_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running (for example after recreation), so nothing new starts. On
            // a fresh start, only the refresh and expandable flags are computed.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1594233637_c24ee1ad33_track_types,
                        R.array.Shoutcastradio_1594233637_c24ee1ad33_track_files);
                playlistIsExpandable = needRefreshAction;
            }
            if (Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Binds AudioService once (bindRequested blocks a second bind while the first is pending) and
     * binds the cache service. It registers the three local receivers, which receive nothing
     * between onStop and the next onStart, and then refreshes the controls. That refresh does
     * nothing until the service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        displayMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter brcFilter = new IntentFilter(
                    "com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            brcFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, brcFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter brcFilter = new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            brcFilter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            brcFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, brcFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter brcFilter = new IntentFilter(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_LOADED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_SAVED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            brcFilter.addAction(
                    "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.ERROR");
            brcFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, brcFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability comes from the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so onRestart and a later refreshPlaylistView
     * restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * When returning from the background with an expandable list, the manager's stored status
     * decides the action: EXPANDED expands again, and SAVED reloads with a 24-hour maximum age.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus =
                    Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The scroll offset is read from the dialog view only while dialog 2 is showing. Otherwise the
     * last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds managed dialog 2, the track-info view whose OK button or cancel clears
     * showingTrackInfo, and dialog 3, an indeterminate progress dialog. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling dialog 3 cancels the fetch, clears the pending item and removes the
                // dialog, but only while a task is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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

    /**
     * Dialog 2 shows each of title, artist, album, year, stream info and description when its
     * value is non-empty, and hides that section's heading, line and text otherwise. An empty
     * title shows track_has_no_title. Dialog 3 starts the fetch for pendingItem, or, when nothing
     * is pending, posts its own removal.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && null != trackInfoView) {
                    TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout; it happens
                            // only when a description is present.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams resolve through StreamInfoTask, unless the uri failed last time; then
            // dialog 2 opens at once with empty metadata. Assets are read through an
            // AssetFileDescriptor by AssetInfoTask, and other items through UrlInfoTask. Each
            // callback posts its UI work to uiHandler.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastFailed(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                                public String getUrl() {
                                    return item.uri;
                                }

                                // On failure the uri is recorded in lastFailedUrl, so the next
                                // request for this stream skips the network lookup.
                                @Override
                                public void onError(String url, int code) {
                                    final String errorMessage = getString(R.string.unable_to_get_track_info);
                                    pendingItem = null;
                                    infoTask = null;

                                    if (null != uiHandler) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Shoutcastradio_1594233637_c24ee1ad33.this,
                                                        errorMessage, Toast.LENGTH_LONG)
                                                        .show();
                                                lastFailedUrl = item.uri;
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onResolved(final TrackMetadata metadata) {
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            public void setError(final String errorMessage) {
                                pendingItem = null;
                                infoTask = null;

                                if (null != uiHandler) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Shoutcastradio_1594233637_c24ee1ad33.this,
                                                    errorMessage, Toast.LENGTH_LONG)
                                                    .show();
                                            lastFailedUrl = item.uri;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(final TrackInfo metadataItem) {
                                // A null result is treated as an error, with the generic
                                // unable_to_get_track_info message.
                                if (metadataItem == null) {
                                    setError(getString(R.string.unable_to_get_track_info));
                                    return;
                                }

                                infoTask = null;
                                pendingItem = null;
                                if (null != uiHandler) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // The fetched title wins when non-empty, otherwise the
                                            // playlist title. The description always comes from
                                            // the playlist item.
                                            trackInfoTitle = metadataItem.title != null && metadataItem.title.length() > 0
                                                    ? metadataItem.title : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = metadataItem.artist;
                                            trackInfoAlbum = metadataItem.album;
                                            trackInfoYear = metadataItem.year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String trackName = item.uri;
                                // Asset names are prefixed with a non-empty playlist folder.
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    trackName = playlist.folder + "/" + trackName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (null != uiHandler) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (null != uiHandler) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It cancels the cache
     * task, unbinds both services and unregisters all receivers, and clears the cached title and
     * seek-bar views. It stops the blink with the time left visible, and hides the spinner, so
     * onStart rebuilds everything.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            // bindRequested is reset with serviceBound so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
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
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels an info fetch still running, so its callbacks do not try to show dialogs after
        // the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request code 0x32 returns from the write-settings screen. If access is now granted and a
     * pair is pending, startSetSound resumes, which may then ask for storage permission. Otherwise
     * the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0x32:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            permissionRingtoneType != -1) {
                        startSetSound(permissionRequestCode,
                                permissionRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action codes startSetSound used. A grant sets the stored
        // track as that sound, and a denial does nothing visible. The pending pair is cleared
        // after every result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills contentAdLayout, as onCreate does.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
