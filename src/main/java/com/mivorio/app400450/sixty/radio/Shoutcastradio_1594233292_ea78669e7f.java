/*
 * Activity that lists a radio station's tracks in a RecyclerView and drives playback through a
 * bound AudioService, using a second bound AudioCacheService for downloads and cache state. The
 * playlist comes either straight from resource arrays or from the PlaylistManager service. That
 * service is started with an intent and answers through local broadcasts handled by
 * PlaylistManagerReceiver; it receives playlists through a static shared slot. Playback state
 * flows back through AudioServiceReceiver broadcasts and the playerConnection callback. Both
 * update the controls bar, the seek bar, the time text and the list rows. Binding and receiver
 * registration happen in onStart and are undone in onStop. Context-menu actions pass through
 * permission dialogs whose pending request lives in two fields.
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
import android.graphics.Color;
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

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter callback for
 * row taps and row context menus, so adapter rows report back here by track index.
 */
public class Shoutcastradio_1594233292_ea78669e7f extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for context-menu items. onContextItemSelected switches on the group id to pick the
     * action, and the item id carries the track index.
     */
    private static final int CM_GRP_SET_RINGTONE = 1;
    private static final int CM_GRP_SET_NOTIFICATION = 2;
    private static final int CM_GRP_SET_ALARM = 3;
    private static final int CM_GRP_SHARE = 4;
    private static final int CM_GRP_TRACK_INFO = 6;

    /**
     * Also matched against the group id in onContextItemSelected. The onCreateContextMenu here
     * adds only the CM_GRP_ groups, so these cases run only for menu items built with these group
     * ids.
     */
    private static final int CMD_DOWNLOAD_AND_PLAY = 11;
    private static final int CMD_DOWNLOAD = 12;
    private static final int CMD_REMOVE_FROM_CACHE = 13;
    private static final int CMD_PLAY_TRACK = 14;
    private static final int CMD_PLAY_CURRENT = 15;
    private static final int CMD_PAUSE = 16;
    private static final int CMD_STOP = 17;
    private static final int CMD_PLAY_FROM_START = 18;
    private static final int CMD_CLEAR_CACHE = 19;

    /**
     * Each code is passed to requestPermissions and stored in pendingPermissionRequest. The same
     * value then decides which RingtoneManager type setAsSound receives once permission is
     * granted.
     */
    private static final int REQ_AUDIO_PERMISSION = 1;
    private static final int REQ_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQ_ALARM_SOUND_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume the
     * pending sound request after the user returns.
     */
    private static final int REQUEST_CAPTURE_INTENT = 50;

    /**
     * Ids for managed dialogs shown with showDialog. They are built in onCreateDialog and
     * refreshed in onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means no station chosen yet. onCreate replaces it with StationNames' default id, and the
     * share actions use it for fallback text when no track text exists.
     */
    int stationIndex = -1;
    private static boolean enabled = true;
    /**
     * One static checker shared by every instance of this activity, consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1594233292_ea78669e7f_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int toolbarTextColor = -536870913;
    /**
     * Set only from a non-white swatch background in onToolbarSwatchReady, and then used to paint
     * the controls bar.
     */
    private int toolbarColor;
    private int accentColor = -536870913;

    /**
     * Track-info dialog state. onSaveInstanceState saves these fields and onCreate reads them
     * back, so an open dialog and its scroll position come back after recreation. onPrepareDialog
     * renders them into the view.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Non-null means a lookup is wanted or running, and
     * onPrepareDialog starts the task from it.
     */
    AudioItem trackInfoItem;

    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed. isNewHtml compares against it, so
     * a repeat request for the same uri skips the network and shows empty info. It is volatile
     * because the error callback writes it and the UI thread reads it.
     */
    volatile String lastBadHtml;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand. It
     * decides refresh-menu visibility, saving in onStop and reloading in onRestart, and it
     * survives recreation through the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * refreshPlaylistView or onServiceConnected, whichever first sees both a playlist and a bound
     * service.
     */
    private boolean shouldAutoPlay;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so onStart and playTrack do not issue a second
     * bind while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistLoader cacheListener;

    /**
     * Background reconciliation of cache entries. onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Each flag gates both adding its context-menu item and acting on it in onContextItemSelected.
     * With the values here, only share is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;

    private PlaylistManagerReceiver playlistReceiver;

    private Playlist playlist;

    private String statusText;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType audioPlayerType = PlayerType.STREAM;

    /**
     * Created on the main thread, so runnables posted to it, such as dialog removal from
     * background callbacks, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean timeBlinkVisible = false;

    /**
     * Each tick flips the time label between visible and invisible to mark a paused track. Callers
     * that stop it also set the label VISIBLE, because the blink may stop while the label is
     * hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    } );

    /**
     * Reads the service position once per run and reposts itself after 1000 ms for as long as the
     * service reports playing, so the chain ends on its own at pause or stop. A position of -1
     * means no position, and the text falls back to 0:00. It posts on the seek bar if one is
     * cached, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 in both fields means no sound request is pending. requestSoundWithPermission and
     * requestWriteSettings store the request code and the track index here so that dialog
     * callbacks and the permission and activity results can finish the request later. Every
     * outcome resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;
    /**
     * Builds share text for a track: the title plus a parenthesised list of whichever of album,
     * artist and year are non-empty, joined by ", ". A shareable uri is appended after a space.
     * For example, title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)". With an
     * empty title the uri alone is used. A null item leaves the inner text empty, and the result
     * is always wrapped in the listening_to format.
     */
    private String describeNowPlaying( AudioItem current ) {
        String nowPlaying = "";

        if ( current != null ) {
            String title = current.title;

            if ( title != null && title.length() > 0 ) {
                String albumTitle = current.album, artist = current.artist, year = current.year;

                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;

                if ( hasAlbumTitle || hasArtist || hasYear ) {
                    nowPlaying = title + " (";
                    if ( hasAlbumTitle ) {
                        nowPlaying += albumTitle;
                        if ( hasArtist )
                            nowPlaying += ", " + artist;
                        if ( hasYear )
                            nowPlaying += (", " + year);
                    } else { // no album title
                        if ( hasArtist ) {
                            nowPlaying += artist;
                            if ( hasYear )
                                nowPlaying += (", " + year);
                        } else { // no artist
                            if ( hasYear )
                                nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if ( current.hasShareableUri() ) {
                    if ( nowPlaying.length() > 0 )
                        nowPlaying += " ";
                    nowPlaying += current.uri;
                }
            } else {
                title = current.uri;
                if ( title != null && title.length() > 0 )
                    nowPlaying = current.uri;
            }
        }

        return getString( R.string.listening_to, nowPlaying);
    }

    /**
     * The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. If storage write permission is already granted,
     * setAsSound runs at once with the type mapped from the request code and the fields are
     * cleared. Otherwise the permission is requested, either directly or after the rationale
     * dialog.
     */
    private void requestSoundWithPermission( final int requestType, final int index ) {
        pendingPermissionRequest = requestType;
        pendingSoundType = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showChoiceDialog( getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code rather than requestType, so
                                // onRequestPermissionsResult receives the code saved in
                                // pendingPermissionRequest.
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1594233292_ea78669e7f.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale abandons the request so a
                                // later result cannot act on a stale index.
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                                }
                            }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch ( requestType ) {
                case REQ_AUDIO_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM_SOUND_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and outside taps, which fire neither button.
     */
    private void showChoiceDialog( String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over shouldAutoPlay and is reset after its first use.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second triggers expandPlaylist. onCreate passes 24*60*60*1000 = 86,400,000 ms (one day), or
     * 0 when track info is being restored.
     */
    private void loadPlaylistFile( long maxAgeMillis ) {
        Intent update = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.class);
        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594233292_ea78669e7f_playlist.json");
        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(update);
    }

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * May be called from a background task callback, so all dialog work is posted to the UI
     * handler. Clearing trackInfoItem and trackInfoTask first marks the lookup as finished, so the
     * progress dialog's cancel listener no longer cancels anything.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata info ) {
        trackInfoItem = null;
        trackInfoTask = null;

        if ( handler != null )
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    String shoutcastInfo, titleLine = "", statusLine;
                    // TrackMetadata.empty() is compared by reference, so the empty marker gives
                    // the same result as null: no statistics block and just the item title.
                    if ( info != null && info != TrackMetadata.empty() ) {
                        String nl = System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 ) {
                            // A non-empty song title from the metadata is shown two line
                            // separators below the item title. For example, item Station One and
                            // song Live Set give "Station One", a blank line, then "Live Set".
                            titleLine = item.title + nl + nl + info.getSongTitle();
                        } else {
                            titleLine = item.title;
                        }

                        // Any non-zero status counts as online.
                        statusLine = getString( info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline );

                        shoutcastInfo = statusLine + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        shoutcastInfo = "";
                        titleLine = item.title;
                    }
                    trackInfoTitle = titleLine;

                    // Artist, album and year are blanked so onPrepareDialog hides those rows. Only
                    // title, statistics and description are shown for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml( item.uri );
                }
            } );
    }

    /**
     * True for a non-null uri that differs from the last one whose lookup failed. A null uri is
     * never treated as new.
     */
    private boolean isNewHtml( String html ) {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * Requires a bound cache service. The name is resolved to a path by the service and checked
     * for existence on disk, and an empty or null name is rejected before any file access.
     */
    private boolean fileIsValid( String fileName ) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when Settings.System cannot be written, which setting a ringtone needs. The positive
     * button opens the system write-settings screen for this package. onActivityResult picks the
     * flow up again under REQUEST_CAPTURE_INTENT, while the pending fields keep the request across
     * the trip.
     */
    private void requestWriteSettings( final int requestType, final int ringtoneType ) {
        pendingPermissionRequest = requestType;
        pendingSoundType = ringtoneType;

        showChoiceDialog( getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // launch settings activity
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.app400450.sixty.radio"));
                                    startActivityForResult(intent, REQUEST_CAPTURE_INTENT);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case REQUEST_CAPTURE_INTENT:
                // The user may return without granting. Only when writing is now allowed does the
                // stored request continue into the storage-permission step.
                if ( canWriteSettings() ) {
                    if ( pendingPermissionRequest != -1 && pendingSoundType != -1 )
                        requestSoundWithPermission( pendingPermissionRequest, pendingSoundType );
                } else {
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, because each request asks for a single permission.
     * An empty array, as after an interrupted request, grants nothing. The stored index in
     * pendingSoundType becomes the track index for setAsSound.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case REQ_AUDIO_PERMISSION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_NOTIFICATION_SOUND_PERMISSION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_ALARM_SOUND_PERMISSION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Cleared for every request code, including ones passed to super, so no request survives
        // its result.
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Shuffle mode given to each newly built or freshly loaded playlist. The local starts as
     * SEQUENTIAL and that value is what every call returns.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if ( playlistMode == null ) {
            if ( playlist != null )
                playlistMode = playlist.shuffleMode;
            else if ( audioService != null )
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * The template playlist (asset path, source, modes, owner class) goes into PlaylistManager's
     * static shared slot before startService, so it is in place when the service handles the
     * EXPAND intent. The resource array ids tell the service where track files, titles,
     * descriptions and types come from. The result is saved to the same JSON file that
     * loadPlaylistFile reads. PLAYLIST_EXPANDED or ERROR ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent update = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );

        builder.path = "Shoutcastradio_1594233292_ea78669e7f/radio_playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.setSharedPlaylist( builder.build() );

        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1594233292_ea78669e7f_track_files);
        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1594233292_ea78669e7f_track_titles);
        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1594233292_ea78669e7f_track_descriptions );
        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1594233292_ea78669e7f_track_types);

        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594233292_ea78669e7f_playlist.json");
        update.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(update);

        startRefreshSpinner();
    }

    /**
     * The adapter is created once and later only given the new playlist, keeping the
     * RecyclerView's adapter instance. The scroll position saved in onPause is restored each time.
     * Auto-play runs only when both a playlist and a bound service exist; otherwise shouldAutoPlay
     * stays set for onServiceConnected to consume.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1594233292_ea78669e7f ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts
            // and autoPlayTrack becomes -1. If the service is paused on this same playlist,
            // nothing starts, but the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // A track is started only if the service is stopped, or paused on a different
                // playlist. Playback of this same playlist is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // Without a pending request or a fresh launch, nothing plays. Returning here also
                // skips resetting shouldAutoPlay, which is already false.
                if (!shouldAutoPlay)
                    return;

                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrack(0);
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * Fixed-name preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();
            // Play hands this activity's playlist to the service before sending the play action,
            // so the service plays this list from its current index, or from 0 when there is no
            // playlist.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // play command: pass the queue on to the service
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    // pause command: pass the pause action on to the service
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    // stop command: pass the stop action on to the service
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (itemId == R.id.prev) {
                // When the service is playing this playlist, the service moves the track.
                // Otherwise only the local index moves, and the list is redrawn to show the new
                // selection without starting playback.
                if (isPlayingThisPlaylist()) {
                    // prev command: pass the prev action on to the service
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // next command: pass the skip action on to the service
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the playlist's own mode, and
                // falls back to getPlaylistMode when no playlist is loaded.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the cycle starts from OFF.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The mode is written to both the local and the service playlist, which may be the same
     * object, so the next shuffle decision sees it whichever list plays. commit writes the
     * preference synchronously. A null or empty toast text skips the toast, which the options-menu
     * callers rely on.
     */
    private void setShuffleMode( Playlist.ShuffleMode newShuffleMode, String toastText ) {
        if (playlist != null)
            playlist.shuffleMode = newShuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newShuffleMode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Repeat mode goes to the service through its setter and directly onto the local playlist,
     * then is persisted like the shuffle mode.
     */
    private void setRepeatMode( Playlist.RepeatMode newMode, String toastText ) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service is bound and its playlist is the same list as the local one by
     * Playlist.isSameAs. Many UI updates and receiver handlers are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) );
    }

    /**
     * Runtime write-settings permission exists from API 23 (M). Older releases always report true.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A null TelephonyManager is treated as having a phone, so only an explicit PHONE_TYPE_NONE
     * hides the ringtone option and blocks ringtone setting.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if ( index < 0 )
            return;

        playTrack( index );
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int index) {
        // Nothing is added for an invalid index, so a stale row cannot offer actions. Each item
        // uses the track index as its item id, which onContextItemSelected reads back.
        if ( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem audioItem = playlist.getItem( index );
            if ( audioItem != null ) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CM_GRP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware. The notification, alarm and share
            // entries depend only on their flags.
            if ( ringtoneMenuEnabled && hasPhoneHardware() )
                menu.add( CM_GRP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
            if ( notificationMenuEnabled )
                menu.add( CM_GRP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound );
            if ( alarmMenuEnabled )
                menu.add( CM_GRP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound );
            if ( shareMenuEnabled )
                menu.add( CM_GRP_SHARE, index, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 cannot be a track index, so such items go to the superclass.
        if ( itemId == -1 )
            return super.onContextItemSelected(item);

        switch ( item.getGroupId() ) {
            case CM_GRP_SET_RINGTONE:
            {
                // Each sound-setting group takes two routes. When settings are writable it goes
                // straight to the storage-permission step; otherwise the write-settings screen
                // comes first. Either way the item id is passed as the track index.
                if ( ringtoneMenuEnabled ) {
                    boolean canWriteSettings = canWriteSettings();

                    if ( canWriteSettings ) {
                        requestSoundWithPermission(REQ_AUDIO_PERMISSION, itemId);
                    } else {
                        requestWriteSettings(REQ_AUDIO_PERMISSION, itemId);
                    }
                }
            }
            break;
            case CM_GRP_SET_NOTIFICATION:
            {
                if ( notificationMenuEnabled ) {
                    boolean canWriteSettings = canWriteSettings();

                    if ( canWriteSettings ) {
                        requestSoundWithPermission(REQ_NOTIFICATION_SOUND_PERMISSION, itemId);
                    } else {
                        requestWriteSettings(REQ_NOTIFICATION_SOUND_PERMISSION, itemId);
                    }
                }
            }
            break;
            case CM_GRP_SET_ALARM:
            {
                if ( alarmMenuEnabled ) {
                    boolean canWriteSettings = canWriteSettings();

                    if ( canWriteSettings ) {
                        requestSoundWithPermission(REQ_ALARM_SOUND_PERMISSION, itemId);
                    } else {
                        requestWriteSettings(REQ_ALARM_SOUND_PERMISSION, itemId);
                    }
                }
            }
            break;
            case CM_GRP_SHARE:
            {
                if ( shareMenuEnabled ) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);

                            // Falls back to naming the station when the built text is empty.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            }
            break;
            case CM_GRP_TRACK_INFO:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ( audioItem != null ) {
                        // Only the item is recorded here. Showing the progress dialog calls
                        // onPrepareDialog, which starts the actual lookup.
                        trackInfoItem = audioItem;
                        showDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }
                break;
            case CMD_CLEAR_CACHE:
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        // With the cache service unbound, the request goes as a DELETE intent to
                        // the service. When bound, the call is made directly. The download cases
                        // below follow the same split.
                        if (cacheService == null) {
                            Intent runIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            runIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
                            startService(runIntent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            case CMD_DOWNLOAD:
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        // Only downloadable, non-live items are fetched; other selections do
                        // nothing.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent runIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                runIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
                                runIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", false);
                                startService(runIntent);
                            } else {
                                cacheService.downloadIfAbsent(selectedItem.uri);
                            }
                        }
                    }
                }
                break;
            case CMD_DOWNLOAD_AND_PLAY:
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // being matched with, and replacing, earlier ones built from equal
                            // intents. The load intent inside gets its own code for the same
                            // reason.
                            int intentReq = IdGenerator.next();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TITLE", title);

                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist, so the service can rebuild the list when it runs the
                            // autoplay intent later.
                            Intent loadIntent = Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.createLoadIntent(
                                    this, "Shoutcastradio_1594233292_ea78669e7f_playlist.json" );

                            playIntent.putExtra( "com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, intentReq,
                                            playIntent, 0 );

                            // The cache service receives the wrapped play intent and fires it once
                            // the download finishes, which starts playback of this track.
                            if (pendingIntent != null) {
                                if (cacheService == null) {
                                    Intent runIntent = new Intent("com.mivorio.app400450.sixty.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    runIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.FROM_URI", selectedItem.uri);
                                    runIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY", true);
                                    runIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(runIntent);
                                } else {
                                    cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case CMD_PLAY_TRACK:
            case CMD_PLAY_CURRENT:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CMD_PAUSE:
                if ( audioService != null && playlist != null ) {
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track. Auto-resume is turned off so the service stays
                    // paused or stopped.
                    if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex( itemId ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // pause command: pass the pause action on to the service
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CMD_STOP:
                if ( audioService != null && playlist != null ) {
                    if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex( itemId ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // stop command: pass the stop action on to the service
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CMD_PLAY_FROM_START:
                if ( audioService != null && playlist != null ) {
                    boolean chosenPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());

                    boolean needRefresh = false;

                    // For the current track of the playing list, playback is reset and its stored
                    // progress zeroed. For any other row, only the stored progress is zeroed, and
                    // only with the cache service bound. The list is redrawn only if something
                    // changed.
                    if ( chosenPlaylistMatches && playlist.isCurrentIndex(itemId ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if ( cacheService != null ) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CMD_REMOVE_FROM_CACHE:
                if ( playlist != null && cacheService != null ) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        // Needs the cache service bound; with it unbound this selection does
                        // nothing.
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls, list and playlist, then restores saved state. Playback itself waits for
     * the service connection made in onStart, and loaded or expanded playlists arrive later
     * through the receiver registered there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1594233292_ea78669e7f_activity_title);

        // The controls ViewStub is swapped for radio_controls. NO_ID as inflated id leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declaring fixed size lets the RecyclerView skip relayout of itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an index set earlier and fills in the default only when still unset.
        if ( stationIndex == -1 )
            stationIndex = StationNames.getDefaultId(this);

        boolean restoringTrackInfo = false;

        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Track info is treated as restoring either when the result dialog was open or when a
            // lookup was in progress (a saved trackInfoItem).
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // find out whether we launched after tapping on a notification
        Intent launchingIntent = getIntent();

        if ( launchingIntent != null ) {
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a recreation or a launch from a
        // notification gives false, so those never auto-start a track.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // If PlaylistManager is already loading, its result will come as a broadcast, so no second
        // load is started here.
        if ( !Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594233292_ea78669e7f_track_types,
                    R.array.Shoutcastradio_1594233292_ea78669e7f_track_files);

            if ( playlistExpandable ) {
                needRefreshAction = true;
                // The maximum age is 0 instead of one day (86,400,000 ms) when track info is being
                // restored.
                loadPlaylistFile( (showingTrackInfo || restoringTrackInfo) ? 0 : 24*60*60*1000L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Shoutcastradio_1594233292_ea78669e7f/radio_playlist_30";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Shoutcastradio_1594233292_ea78669e7f_track_files,
                        R.array.Shoutcastradio_1594233292_ea78669e7f_track_titles,
                        R.array.Shoutcastradio_1594233292_ea78669e7f_track_descriptions,
                        R.array.Shoutcastradio_1594233292_ea78669e7f_track_types );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A loading manager after recreation keeps the restored flags. Only a fresh start
            // recomputes them. A running expansion gets its spinner back.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1594233292_ea78669e7f_track_types,
                    R.array.Shoutcastradio_1594233292_ea78669e7f_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastDisplayRotation = display.getRotation();

        // White asks applyToolbarColor for the theme's toolbar text colour until a swatch arrives.
        applyToolbarColor(Color.WHITE);
    }

    private static boolean isStorageMounted() {
        return  Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResource;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResource);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and for ringtones phone hardware. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its outcome is
     * broadcast as RINGTONE_SET or ERROR.
     */
    private void setAsSound(final int index, int ringtoneType) {
        if ( isStorageMounted() ) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                            ringtoneIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG ).show();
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
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart for the SetRingtoneService RINGTONE_SET
     * and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( "com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * The time view is looked up lazily and cached; if the layout has no such view, the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The local current index is set first so the list highlights the track even when the service
     * is not bound. The item comes from the adapter, and nothing reaches the service unless both
     * the item and the service exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            // play command: pass the queue on to the service
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi refresh the title from the
            // service.
            trackTitleView = null;

            // If the connection is gone, rebinding with the play intent lets onServiceConnected
            // refresh the UI. Otherwise it is refreshed at once.
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is set only while the title view
     * is not cached. The progress chain is started when the service is playing, so the time text
     * keeps moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // hands the given playlist to the audio service, keeping the service's current track selected
    private void adoptServicePlaylist(Playlist freshPlaylist) {
        if (audioService != null && freshPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service list no longer matches the local one, it is handed over only if
                // it is the same playlist as the fresh one. Otherwise the method returns and
                // leaves a different playing list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(freshPlaylist))
                        return;

                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only if it still points at the
                    // service's current item. Otherwise the item is searched in the fresh list,
                    // first as an object and then by uri. Example: the current item sat at index 5
                    // before reloading and the fresh list has it at 2, so index 2 becomes current.
                    if ( currentTrackIndex == -1
                            || !AudioItem.areSame( servicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem() ) ) {
                        AudioItem shuffledCurrentItem = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if ( shuffledCurrentItem != null ) {
                            currentTrackIndex = freshPlaylist.indexOf(shuffledCurrentItem);

                            if (currentTrackIndex == -1)
                                currentTrackIndex = freshPlaylist.indexOfUri(shuffledCurrentItem.uri);
                        }
                    }

                    if ( freshPlaylist.isValidIndex( currentTrackIndex ) ) {
                        freshPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The service's playback state is copied so saveListPosition stores it with the
                // fresh list.
                freshPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference may yield null, which the null checks below and elsewhere
            // handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this activity's playlist. A service already playing the
                // same list has its instance adopted locally and in the adapter, so index and
                // state changes are shared.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if ( playlist.isSameAs(servicePlaylist) ) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over the default auto-play of
                // track 0. Both are consumed once, so a reconnect does not restart playback.
                // As in refreshPlaylistView, playback of this same playlist is never interrupted.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                if ( autoPlayTrack >= 0 ) {
                    if ( mayStart )
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if ( shouldAutoPlay ) {
                    if ( mayStart )
                        playTrack( 0 );
                    shouldAutoPlay = false;
                }
            }
        }
        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Selects one cache file and then starts a background load of this station's named
            // cache file, in that order.
            cacheService.selectFile( "audio_cache.dat" );
            cacheService.loadInBackground("Shoutcastradio_1594233292_ea78669e7f_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        // Managed dialogs are created once per id and reused until removeDialog, which the
        // progress dialog receives after each lookup.
        switch ( id ) {
            case DIALOG_TRACK_INFO:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info, null);
                    result = (new AlertDialog.Builder(this))
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Clearing the flag on OK or cancel keeps a closed
                                            // dialog from being shown again after recreation.
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog cancels a running task and forgets
                            // the item, so a late result does not open the info dialog.
                            if ( trackInfoTask != null ) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        }
                    });
                    result = progressDialog;
                }
                break;
            default:
                result = super.onCreateDialog( id );
        }

        return result;
    }

    private View trackInfoView;

    /**
     * Runs on every showDialog, so the info dialog always shows current field values. For the
     * progress dialog, each show starts a new lookup.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
            case DIALOG_TRACK_INFO:
                // Each of the artist, album, year, statistics and description sections shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView view;
                    View headingView, line;

                    view = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( view != null ) {
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString( R.string.track_has_no_title );
                        view.setText( titleText );
                    }

                    headingView = trackInfoView.findViewById( R.id.artist_heading );
                    line = trackInfoView.findViewById( R.id.artist_line );
                    view = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( view != null ) {
                            view.setText(trackInfoArtist);
                            view.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( view != null )
                            view.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    view = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( view != null ) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( view != null )
                            view.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    view = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( view != null ) {
                            view.setText(trackInfoYear);
                            view.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( view != null )
                            view.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    view = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( view != null ) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( view != null )
                            view.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    view = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( view != null ) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it happens after the new text is laid
                                // out; an immediate scrollTo could be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( view != null )
                            view.setVisibility( View.GONE );
                    }

                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if ( trackInfoItem != null ) {
                    final AudioItem taskItem = trackInfoItem;

                    // Live streams use StreamInfoTask, unless this uri failed before, in which
                    // case the info dialog opens at once with empty metadata.
                    if ( taskItem.type.isLiveStream() ) {
                        if (isNewHtml(taskItem.uri)) {
                            trackInfoItem = taskItem;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackMetadata info) {
                                    showTrackInfo(taskItem, info);
                                }

                                @Override
                                public void onError(String message, int code) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // Remembering the failed uri makes the next request for it
                                    // skip the network.
                                    lastBadHtml = taskItem.uri;

                                    if ( handler != null )
                                        handler.post( new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                                            }
                                        } );
                                }
                            });

                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(taskItem.uri);
                        } else {
                            showTrackInfo(taskItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = taskItem;
                        TrackInfoCallback listener = new Shoutcastradio_1594233292_ea78669e7f_TrackInfoLoadedCallback(this, taskItem);

                        // Asset tracks open a file descriptor from the APK assets, with the
                        // playlist folder prefixed when set; for example folder f and uri t.mp3
                        // give f/t.mp3. Other tracks are looked up by URL.
                        if ( taskItem.isAsset() ) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = taskItem.uri;

                                if ( playlist != null && playlist.folder != null && !playlist.folder.equals("") )
                                    url = playlist.folder + "/" + url;

                                assetTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // progress dialog is removed through the handler, after showDialog
                                // returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if ( handler != null )
                                    handler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO );
                                        }
                                    } );
                            }
                        } else {
                            UrlInfoTask trackTask = new UrlInfoTask(listener);
                            trackInfoTask = trackTask;
                            trackTask.execute( taskItem.uri );
                        }
                    }
                } else if ( handler != null ) {
                    // No item to look up, as after a recreation that cleared it, so the progress
                    // dialog is taken down.
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * A single Toast, created on first use with empty text, is reused by setting its text before
     * each show. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast = null;

    /**
     * The pause button shows only when the service is playing this playlist; otherwise the play
     * button shows. The two are never visible together, and the stop button is left alone.
     */
    private void updatePlayButtons( boolean isNowPlaying ) {
        if ( isNowPlaying && isPlayingThisPlaylist() )
            isNowPlaying = true;
        else
            isNowPlaying = false;

        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) {
            if ( isNowPlaying )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if ( pauseButton != null ) {
            if ( isNowPlaying )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with playback. It
     * returns whether any entry changed, and cancellation is checked before each item so onStop
     * can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1594233292_ea78669e7f activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if ( activity.playlist != null && activity.cacheService != null ) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null ) {
                    boolean playlistMatches =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem nowPlaying = playlistMatches ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for ( int i = 0; i < trackCount; ++i ) {
                        if ( isCancelled() )
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if ( audioItem == null )
                            continue;

                        String uri = audioItem.uri;

                        boolean isNowPlaying = audioItem.matches(nowPlaying);

                        if ( activity.cacheService.hasItem(uri) ) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A pinned entry loses its pin when its file is gone or the cache is
                            // disabled. A DOWNLOADED entry gets pinned if its file exists, and is
                            // reset to NONE otherwise.
                            if ( cacheItem.pinned ) {
                                boolean isValidPinnedFile = cacheEnabled ?
                                        activity.fileIsValid( cacheItem.fileName ) : false;
                                if ( !isValidPinnedFile ) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    result = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean isValidFile = cacheEnabled ?
                                        activity.fileIsValid( cacheItem.fileName ) : false;

                                if ( isValidFile )
                                    activity.cacheService.setItemPinned(uri, true);
                                else
                                    activity.cacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are downloaded only with auto-download enabled. Entries
                            // marked PLAYING or STREAMING that are not the service's current track
                            // go back to STOPPED.
                            if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
                                if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                    activity.cacheService.downloadIfAbsent(audioItem.uri);
                            } else if ( cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING ) {
                                if ( !playlistMatches || !isNowPlaying ) {
                                    activity.cacheService.setItemState( uri, CacheItem.CacheState.STOPPED );
                                    result = true;
                                }
                            }
                        }

                        // The current track of the playing list is marked STREAMING or PLAYING
                        // while playing and PAUSED while paused; a stopped service leaves it as
                        // is.
                        if ( playlistMatches && isNowPlaying ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() )
                                    activity.cacheService.setItemState(
                                            uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemState(
                                            uri, CacheItem.CacheState.PLAYING);
                                result = true;
                            } else if ( activity.audioService.isPaused() ) {
                                activity.cacheService.setItemState(
                                        uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file-validity part of the pass runs.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;

                        if ( activity.cacheService.hasItem(uri) ) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if ( cacheItem.pinned ) {
                                boolean pinnedFileValid = cacheEnabled ?
                                        activity.fileIsValid( cacheItem.fileName ) : false;
                                if ( !pinnedFileValid ) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsValid = cacheEnabled ?
                                        activity.fileIsValid( cacheItem.fileName ) : false;

                                if (fileIsValid)
                                    activity.cacheService.setItemPinned(uri, true);
                                else
                                    activity.cacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                result = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            // The list is redrawn only if something changed and the task was not cancelled.
            boolean result = ((Boolean)resultObject).booleanValue();
            if ( !isCancelled() && result ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered for PlaylistManager's broadcasts between onStart and onStop. It is where loaded
     * and expanded playlists reach this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the local playlist is replaced, so it compares the service list
                // with the old local one. A service with no playlist counts as playing this one,
                // and an unbound service does not.
                boolean isPlayingThisPlaylist = audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs( playlist );
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist freshPlaylist = Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.getSharedPlaylist();

                if (freshPlaylist != null) {
                    playlist = freshPlaylist;

                    // A freshly loaded list always starts with repeat OFF and the shuffle mode
                    // from getPlaylistMode.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Order matters: the service first keeps its current track in the fresh list,
                    // then the view shows it, then it is saved and the UI is refreshed from the
                    // service.
                    adoptServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ( "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved file, so the playlist is rebuilt from resources by expansion.
                expandPlaylist();
            } else if ( "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean isPlayingThisPlaylist = audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs( playlist );
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist freshPlaylist = Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.getSharedPlaylist();

                if (freshPlaylist != null) {
                    playlist = freshPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    adoptServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even if no shared playlist came back.
                stopRefreshSpinner();
            } else if ( "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS");

                if ( statusString != null ) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant. Only ERROR_EXPANDING gets a response, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts. Every broadcast is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( !isPlayingThisPlaylist() )
                return;
            if ("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra( "com.mivorio.app400450.sixty.radio.extra.STATE" );
                intent.getIntExtra( "com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 0 );

                switch ( AudioService.PlaybackState.valueOf(state) ) {
                    // Stopped resets the seek bar and time text, shows play, stops the blink with
                    // the label visible, and blanks the title unless it already says no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayButtons( false );
                        if ( timeBlinker != null && currentTimeView != null ) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");

                        break;
                    // Preparing takes the new title from the service and resets the position
                    // display before any time is reported.
                    case Preparing:
                        if (audioService != null) {
                            statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }

                        updatePlayButtons( true );
                        if ( timeBlinker != null && currentTimeView != null ) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons( true );

                        if ( timeBlinker != null && currentTimeView != null ) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    // Paused starts the blinking time label; playing and stopping end it.
                    case Paused:
                        updatePlayButtons( false );

                        if ( timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break ;
                }
                // Rows are redrawn after any state change so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int currentTime = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    int currentTime = intent.getIntExtra("com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentTime));
                }
            } else if ( "com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlaying = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. If the service has stopped and the
                // title is something else, the title is blanked instead of showing stale text.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                } else if ( audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.app400450.sixty.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * statusText is updated even when the view is missing. onSaveInstanceState saves it, and
     * onCreate puts it back on screen.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * needRefreshAction keeps the refresh item in the menu. startProgressWhenReady records a
     * spinner request made before the menu existed, and survives recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    private MenuItem refreshItem;

    /**
     * Without a menu item yet, the request is only recorded, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean updatePending = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            updatePending = false;
        }

        startProgressWhenReady = updatePending;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        final int inflateResource = R.menu.radio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(inflateResource, menu);

        // With sharing on, the share item is forced into the action bar with its icon; otherwise
        // it is removed.
        if ( shareActionEnabled ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            }
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                int shareIconResource = R.drawable.ic_share_black_24dp;
                shareItem.setIcon( shareIconResource );
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item exists only for expandable playlists, and a spinner requested earlier
        // starts as soon as the item is found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so the refreshed list scrolls back to where the
            // user was.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                String nowPlaying = "";

                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus a shareable uri. Otherwise it describes the local current
                // item, and as a last resort the station name.
                if ( audioService != null && audioService.hasCurrentTrack() ) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ( currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)) )
                        nowPlaying = getString(R.string.listening_to, currentTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.hasShareableUri() ) {
                        if ( nowPlaying.length() > 0 )
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
                        : nowPlaying;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Any item not marked handled goes on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the player
     * state and current index, in this activity's private preferences. restoreListPosition reads
     * back only the row.
     */
    private void saveListPosition() {
        if ( layoutManager != null ) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( topItem == -1 )
                topItem = 0;
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", topItem);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);

            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private int lastDisplayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart. EXPANDED status expands again and returns;
        // SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(24*60*60*1000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if ( trackInfoItem != null )
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and references are dropped, so later callbacks find no
        // item or service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        audioPlayerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so every start registers each one exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.app400450.sixty.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.app400450.sixty.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.app400450.sixty.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Covers a service that is already connected, since no connection callback will refresh
        // the controls then.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless PlaylistManager is already saving, so two saves do
        // not overlap.
        if (playlistExpandable
                && !Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later lookups find them again. The blink stops with the time
        // label left visible.
        trackTitleView = null;
        seekBar = null;
        timeBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshSpinner();
    }

    /**
     * Publishes the playlist in PlaylistManager's shared slot before starting the SAVE service,
     * which writes it to the same JSON file that loadPlaylistFile reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233292_ea78669e7f.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1594233292_ea78669e7f_playlist.json");
        Shoutcastradio_1594233292_ea78669e7f_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Returns "radio_event", the lower-cased activity type with a suffix.
     */
    private static String getAnalyticsEvent() {
        return  "Radio".toLowerCase() + "_event";
    }

    /**
     * White means use the toolbar theme's text colour, read only when the theme attribute resolves
     * to a non-zero id; any other colour is used as given. The accent is the theme's tint for that
     * colour. Play, pause and stop icons are tinted with SRC_IN, and the title and time text take
     * the same colour.
     */
    private void applyToolbarColor( int textColor) {
        if ( textColor == Color.WHITE ) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme );
            if ( themeId != 0 ) {
                this.toolbarTextColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
            }
        } else {
            toolbarTextColor = textColor;
        }

        accentColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme );
        if ( themeId != 0 ) {
            accentColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, themeId ), toolbarTextColor );
        }

        ImageView playButton = (ImageView)findViewById( R.id.play );
        if ( playButton != null )
            playButton.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
        ImageView pauseButton = (ImageView)findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );

        TextView titleText = (TextView)findViewById( R.id.track_title );
        if ( titleText != null )
            titleText.setTextColor( toolbarTextColor );
        TextView timeText = (TextView)findViewById( R.id.time_current );
        if ( timeText != null )
            timeText.setTextColor( toolbarTextColor );

        ImageView stopButton = (ImageView)findViewById( R.id.stop );
        if ( stopButton != null )
            stopButton.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
    }
}
