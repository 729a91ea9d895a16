/*
 * Plays one item at a time with a fresh MediaPlayer wrapped in Player, moving through Stopped,
 * Preparing, Playing and Paused. Each state change goes out as a local broadcast together with the
 * player type. Requests arrive as start intents dispatched in onStartCommand. Hooks called from
 * playlist managers reach the running service through the static instance and post their work onto
 * the main-thread handler, so playback state is only touched there. A play request for a playlist
 * the service does not hold waits in pendingPlaylistId and pendingTrackIndex until
 * onPlaylistLoaded delivers that playlist. The bound AudioCacheService supplies local files for
 * downloaded tracks, and audio focus and the foreground notification follow the playback state.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * The playback service pages bind to and start. A page hands it its playlist (setPlaylist) and
 * sends the intents named by getPlayAction() and the other action getters; the service plays the
 * playlist's current item with a MediaPlayer (a live stream as it comes, a file from the audio
 * cache when it is downloaded there and else from its URL, an asset from the app's assets) and
 * reports through local broadcasts: STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go out in STATE_CHANGED broadcasts as strings, so renaming a constant changes what
     * receivers see.
     */
    public enum PlaybackState {
        Stopped,
        Playing,
        Paused,
        Preparing
    }

    /**
     * Records whether the service holds focus, so focus is requested and abandoned only once each.
     */
    enum FocusState {
        FOCUSED,
        NO_FOCUS
    }

    /**
     * What a player can be asked to do beyond play and pause, which depends on what it plays.
     */
    interface PlayerCommands {
        enum CommandType {
            SEEK_TO
        }

        boolean supports(CommandType command);

        void seekTo(int positionMillis);
    }

    /**
     * The MediaPlayer of one item. A live stream has no position to seek to, and nothing can seek
     * before the player is prepared.
     */
    static final class Player implements PlayerCommands {
        final MediaPlayer mediaPlayer;
        final boolean live;
        boolean prepared;

        Player(MediaPlayer mediaPlayer, boolean live, final MediaPlayer.OnPreparedListener listener) {
            this.mediaPlayer = mediaPlayer;
            this.live = live;
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {
                    // Set before the service's listener runs, so getPosition and the seek commands
                    // already work inside onPrepared.
                    prepared = true;
                    listener.onPrepared(preparedPlayer);
                }
            });
        }

        @Override
        public boolean supports(CommandType command) {
            // Seeking needs a prepared player and an item that is not live; skip, rewind and
            // resetPlayback check this and do nothing otherwise.
            return prepared && !live;
        }

        @Override
        public void seekTo(int positionMillis) {
            mediaPlayer.seekTo(positionMillis);
        }
    }

    /**
     * Asks the system for audio focus and hears when another app takes it. A short loss pauses
     * playback, which resumes when focus comes back; a loss another app allows ducking under only
     * lowers the volume, unless the pause mode says to pause then too. A lasting loss pauses for
     * good.
     */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestStreamFocus(int streamType) {
            // The stream-type form, for systems before Android 8; requestAudioFocus picks this
            // form or the request form by SDK level.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    // Volume goes back to full in case a ducking loss lowered it. Playback resumes
                    // only if a passing loss paused it and nothing has resumed or stopped it
                    // since.
                    focusState = FocusState.FOCUSED;
                    if (player != null) {
                        player.mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    if (pausedByFocusLoss && (playbackState == PlaybackState.Paused)) {
                        resume();
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    // With getPauseMode returning PAUSE_MODE_DUCK, a ducking loss lowers the
                    // volume to DUCK_VOLUME and playback goes on.
                    if (getPauseMode() == PAUSE_MODE_DUCK) {
                        if (player != null) {
                            player.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                        }
                        break;
                    }
                    pause(false);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    pause(false);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS: {
                    // A lasting loss counts as a user pause, so pausedByFocusLoss becomes false
                    // and a later gain does not resume. focusState is set here even when pause
                    // returned early because nothing was playing.
                    pause(true);
                    focusState = FocusState.NO_FOCUS;
                    break;
                }
            }
        }
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.app400450.sixty.radio.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.app400450.sixty.radio.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.app400450.sixty.radio.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.app400450.sixty.radio.extra.TITLE";
    static final String EXTRA_STATE = "com.mivorio.app400450.sixty.radio.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.app400450.sixty.radio.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.app400450.sixty.radio.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.app400450.sixty.radio.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.app400450.sixty.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.app400450.sixty.radio.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.app400450.sixty.radio.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.broadcast.ERROR";

    /**
     * Pause modes: what a loss of focus that allows ducking does.
     */
    static final int PAUSE_MODE_DUCK = 1;
    static final int PAUSE_MODE_PAUSE = 2;

    /**
     * Playback modes: whether a finished item leads on to the next one of the playlist.
     */
    static final int PLAYBACK_MODE_PLAYLIST = 0;
    static final int PLAYBACK_MODE_SINGLE = 1;

    /**
     * Volume on both channels while ducked, a fifth of full.
     */
    private static final float DUCK_VOLUME = 0.2f;
    /**
     * How far skip moves forward and rewind moves back in the current item.
     */
    private static final int SEEK_STEP_MILLIS = 10000;
    /**
     * Period of the progressUpdater broadcasts while playing.
     */
    private static final int PROGRESS_INTERVAL_MILLIS = 1000;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the hooks the playlist managers call from their own threads.
     */
    private static volatile AudioService instance;

    /**
     * The kind of player screen that drives the service; it goes out with every state change.
     */
    public int playerType;

    /**
     * Only changed through setPlaybackState, which also broadcasts the new state.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    /**
     * Null before the first item and after stopPlayback; while the state is Preparing, Playing or
     * Paused a player exists.
     */
    Player player;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only while a pause caused by a passing focus loss waits for focus to come back.
     */
    private boolean pausedByFocusLoss;
    private AudioFocusRequest audioFocusRequest;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until the cache service is bound; while it is null, playItem plays files from their
     * URLs.
     */
    private PlaylistLoader audioCache;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Without a binder the cache is out of reach, and files play from their URLs.
            if (binder != null) {
                // The binder is expected to be a ServiceBinder whose referenced service is a
                // PlaylistLoader.
                audioCache = (PlaylistLoader) ((ServiceBinder<?>) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * A play request for a playlist the service does not hold waits for the playlist's manager to
     * load it: autoResume says to play the track then, and a user's own action on a playlist
     * clears it.
     */
    private boolean autoResume;
    /**
     * Id and track index of the playlist a play request waits for; a pendingTrackIndex of -1 means
     * no track was named.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing, so pausing or stopping ends the chain even
            // without removing the callback.
            if (playbackState == PlaybackState.Playing) {
                onProgress(getPlaylistId(), getPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first, so hooks from playlist managers find the service as soon as it
        // exists.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // BIND_AUTO_CREATE starts the cache service if needed; audioCache stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Notification channels exist from Android 8 (API 26) on; the low importance keeps the
        // playback notification silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The progress callback is removed before the player is released, so no pending tick reads
        // a released player.
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        unbindService(audioCacheConnection);
        // Cleared only if no newer service has taken the slot.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // The intent can be null, and an unknown or missing action is ignored; calling equals
            // on the getter's string keeps a null action from throwing.
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getNextAction().equals(action)) {
                next();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Not restarted after the system kills it: there is no playlist to resume then.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.app400450.sixty.radio.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.app400450.sixty.radio.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.app400450.sixty.radio.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.app400450.sixty.radio.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.app400450.sixty.radio.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "com.mivorio.app400450.sixty.radio.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.app400450.sixty.radio.audio.action.REWIND";
    }

    /**
     * How a loss of focus that allows ducking is met: PAUSE_MODE_DUCK lowers the volume.
     */
    int getPauseMode() {
        // PAUSE_MODE_PAUSE is never returned here.
        return PAUSE_MODE_DUCK;
    }

    /**
     * PLAYBACK_MODE_PLAYLIST goes on through the playlist when an item ends.
     */
    int getPlaybackMode() {
        return PLAYBACK_MODE_PLAYLIST;
    }

    /**
     * The playlist a manager loaded. A play request waiting for this playlist plays its track now.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // The static instance is read once into a local, so a service destroyed meanwhile cannot
        // turn it null between the check and the post.
        final AudioService service = instance;

        if ((service != null) && (loadedPlaylist != null)) {
            // Posted to the main thread, where all other playback state changes run.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playAwaitedTrack(loadedPlaylist);
                }
            });
        }
    }

    /**
     * The playlist a manager expanded, as it was before expanding. Its saved copy did not load, so
     * a play request waiting for it is dropped: the track index it carries may not fit the list
     * rebuilt from the stations.
     */
    public static void onPlaylistExpanded(final Playlist sourcePlaylist) {
        final AudioService service = instance;

        if ((service != null) && (sourcePlaylist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a request still waiting for this very playlist is dropped; a request
                    // for another playlist keeps waiting.
                    if (Objects.equals(service.pendingPlaylistId, sourcePlaylist.id)) {
                        service.autoResume = false;
                        service.pendingPlaylistId = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist does not stop or change what the player holds; the next play
        // request uses the new playlist.
        this.playlist = playlist;
    }

    /**
     * The item the player holds, which need not be the playlist's current one, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the current item in milliseconds, or -1 when nothing is prepared.
     */
    public int getPosition() {
        // MediaPlayer has no valid position before it is prepared, hence -1 then.
        return ((player != null) && player.prepared) ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True when the player holds a live stream.
     */
    public boolean isStreaming() {
        return (player != null) && player.live;
    }

    /**
     * True while an item is being prepared, played or paused.
     */
    public boolean hasCurrentTrack() {
        return (currentItem != null) && (playbackState != PlaybackState.Stopped);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Takes the current item back to its start, playing or paused as it was.
     */
    public void resetPlayback() {
        // Does nothing for a live stream or a player still preparing; otherwise a position
        // broadcast of 0 goes out at once.
        if ((player != null) && player.supports(PlayerCommands.CommandType.SEEK_TO)) {
            player.seekTo(0);
            onProgress(getPlaylistId(), 0);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void requestAudioFocus() {
        // Before Android 8, focus is requested by stream type; from Android 8 on, through the one
        // cached AudioFocusRequest. Either way focusState changes only when the system grants the
        // request, and a service that already has focus asks for nothing.
        if (Build.VERSION.SDK_INT < 26) {
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                && audioFocusHelper.requestFocus(createAudioFocusRequest())) {
            focusState = FocusState.FOCUSED;
        }
    }

    /**
     * The one request the service gains and abandons focus with.
     */
    AudioFocusRequest createAudioFocusRequest() {
        // Built once and kept, because abandoning focus must pass the same request object that
        // gained it.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return audioFocusRequest;
    }

    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT < 26) {
            // focusState drops to NO_FOCUS only when the system accepts the abandon, and nothing
            // is done when focus is not held.
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        } else if (focusState == FocusState.FOCUSED && audioFocusHelper != null
                && audioFocusHelper.abandonFocusRequest(createAudioFocusRequest())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, or its current one. The item the player already
     * holds is resumed when paused and otherwise left playing. A request naming another playlist
     * (PLAYLIST_ID) than the service holds sends PLAYLIST_LOAD_INTENT to that playlist's manager
     * and plays once the manager has loaded it.
     */
    void handlePlay(Intent intent) {
        // Without the extra, the current player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A request without PLAYLIST_ID, or naming the held playlist, plays from the held
        // playlist. For example, when the service holds "a" and is asked for "b" at track 3, it
        // stores "b" and 3, sets autoResume and sends the load intent; when the manager later
        // reports "b" loaded, playAwaitedTrack plays its track 3.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // Without a load intent the request is dropped; a newer request replaces any playlist
            // still awaited.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                autoResume = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver the playlist, so the wait is
                    // cleared.
                    autoResume = false;
                    pendingPlaylistId = null;
                }
            }
            // Returns whether or not loading started; what plays now does not change.
            return;
        }
        if (playlist == null) {
            return;
        }
        // A valid TRACK_INDEX wins; with none (-1), the playlist's current track is played.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        } else if (playlist.getCurrentItem() == null) {
            // Nothing chosen yet: play starts at the first track of the play order.
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();

        // The same entry (by type, uri and title) is not restarted: a paused one resumes, and a
        // playing or preparing one continues.
        if ((player != null) && (item != null) && item.matches(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (item != null) {
            playItem(item);
        }
    }

    /**
     * Plays the URL in the intent's data, titled by its TITLE extra, as a file outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();

        if (url != null) {
            // Typed as a file, so a download of the same URL in the cache is played instead. The
            // playlist's current track is left as it was, so a completion advances from there.
            playItem(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.TrackType.FILE));
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Goes through handlePlay, so the intent's playlist and track extras apply as they do
            // for a play action.
            handlePlay(intent);
        }
    }

    /**
     * Pauses what is playing or being prepared; a stopped or paused service stays as it is. A pause
     * the user asked for gives up audio focus, while one for a passing loss of focus keeps it and
     * ends when focus returns.
     */
    void pause(boolean userRequested) {
        // MediaPlayer cannot pause a player still preparing, so only the state is set, and
        // onPrepared then leaves the player unstarted.
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
        } else if (playbackState != PlaybackState.Preparing) {
            return;
        }
        // A user pause clears any earlier focus-loss pause, so a later gain does not undo it.
        pausedByFocusLoss = !userRequested;
        handler.removeCallbacks(progressUpdater);
        setPlaybackState(PlaybackState.Paused);
        if (userRequested) {
            abandonAudioFocus();
        }
        // The notification stays, but the system may now stop the service.
        stopForeground(false);
        // Reports the position at once; it is -1 if the player was not yet prepared.
        onPlaybackPaused();
    }

    void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        // The player is released before the state broadcast, so receivers see Stopped with no
        // player left; currentItem is kept.
        releasePlayer();
        pausedByFocusLoss = false;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        // Unlike a pause, a stop removes the notification too.
        stopForeground(true);
        onPlaybackStopped();
    }

    /**
     * Moves SEEK_STEP_MILLIS forward in the current item, at most to its end.
     */
    void skip() {
        if ((player != null) && player.supports(PlayerCommands.CommandType.SEEK_TO)) {
            // For example, at 55000 ms of a 60000 ms item the seek goes to 60000, not 65000.
            player.seekTo(Math.min(getPosition() + SEEK_STEP_MILLIS, player.mediaPlayer.getDuration()));
            onPlaybackSkipped();
        }
    }

    /**
     * Moves SEEK_STEP_MILLIS back in the current item, at most to its start.
     */
    void rewind() {
        if ((player != null) && player.supports(PlayerCommands.CommandType.SEEK_TO)) {
            // For example, at 4000 ms the seek goes to 0, not -6000.
            player.seekTo(Math.max(getPosition() - SEEK_STEP_MILLIS, 0));
            onPlaybackRewound();
        }
    }

    private void next() {
        // Plays only if next reports that the playlist moved; otherwise what plays now continues.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    private void previous() {
        // An empty playlist is left alone; otherwise the item that playlist.previous() lands on is
        // started afresh, even when it is the one already playing.
        if ((playlist != null) && (playlist.size() > 0)) {
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    private void resume() {
        pausedByFocusLoss = false;
        // Callers reach this only with a player present, since a Paused state always has one.
        if (player.prepared) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(nowPlayingText);
            startPlayback();
        } else {
            // Paused while preparing: onPrepared starts it.
            setPlaybackState(PlaybackState.Preparing);
            updateNotification(nowPlayingText);
        }
    }

    /**
     * Starts the prepared player and reports its position every second while it plays.
     */
    void startPlayback() {
        // Focus is requested before start, each time playback starts or resumes.
        requestAudioFocus();
        player.mediaPlayer.start();
        // Removing before posting keeps a single progress chain, so ticks stay one second apart
        // instead of doubling up.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    /**
     * Prepares a new player for item; onPrepared starts it.
     */
    private void playItem(AudioItem item) {
        // The tick is removed and the old player released before the new one is made, so neither
        // is left over once the new item starts preparing.
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        currentItem = item;
        // The service is the prepared listener behind Player's wrapper, which marks the player
        // prepared first.
        player = new Player(new MediaPlayer(), item.type.isLiveStream(), this);
        player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.mediaPlayer.setOnCompletionListener(this);
        player.mediaPlayer.setOnErrorListener(this);
        // The title and the track change are broadcast before the source is set, so they go out
        // even when opening the item fails.
        setNowPlayingText(item.title);
        onTrackChanged(item.title);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // For example, folder "jazz" and uri "a.mp3" open "jazz/a.mp3"; with no folder or
                // an empty one, the uri is the asset path itself.
                String assetPath = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

                player.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // MediaPlayer keeps its own reference to the file, so the descriptor can be closed
                // once setDataSource returns.
                descriptor.close();
            } else if (item.isDownloadable() && (audioCache != null) && audioCache.isCached(item.uri)
                    && new File(audioCache.getFilePath(item.uri)).exists()) {
                // The cached copy is used only for a downloadable item that the cache reports as
                // cached and whose file is present; otherwise the item plays from its URL.
                player.mediaPlayer.setDataSource(audioCache.getFilePath(item.uri));
            } else {
                player.mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // A missing asset or a source that cannot be opened stops playback and reports the
            // item's title as an error.
            stopPlayback();
            sendError(getString(R.string.audio_unable_to_play, item.title));
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(nowPlayingText);
        // Preparation is asynchronous; playback starts later through onPrepared.
        player.mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    /**
     * Starts the prepared item, unless it was paused while it was being prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A pause while preparing left the state at Paused, so the player stays unstarted until
        // resume, which then starts it at once because it is now prepared.
        if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(nowPlayingText);
            startPlayback();
        }
    }

    /**
     * An item that ended leads on to the playlist's next one, as the repeat mode says; in
     * PLAYBACK_MODE_SINGLE, and after the last track with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With getPlaybackMode returning PLAYBACK_MODE_PLAYLIST, the playlist's next decides: true
        // plays the new current item, and false stops playback.
        if ((getPlaybackMode() == PLAYBACK_MODE_PLAYLIST) && (playlist != null)
                && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    /**
     * A player error stops playback, and ERROR tells the pages which item failed.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = (currentItem != null) ? currentItem.title : "";

        stopPlayback();
        sendError(getString(R.string.audio_unable_to_play, title));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        return true;
    }

    /**
     * Sets the state and tells the pages, with the player type.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;

        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out by name, for example "Paused".
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shows text in the playback notification. While an item plays or is being prepared, the
     * notification keeps the service in the foreground.
     */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();

        // Playing or Preparing keeps the service in the foreground; in Paused or Stopped the
        // notification is only posted, replacing any earlier one under the same id.
        if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    private void setNowPlayingText(String text) {
        // A null title becomes "", so neither the field nor the broadcast ever carries null.
        nowPlayingText = (text != null) ? text : "";

        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private String getPlaylistId() {
        return (playlist != null) ? playlist.id : null;
    }

    /**
     * Plays the track a play request waited for, once its playlist has arrived, unless a user's
     * action cleared autoResume meanwhile.
     */
    private void playAwaitedTrack(Playlist loadedPlaylist) {
        // The wait is cleared on any match, but the track plays only while autoResume is still
        // set.
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loadedPlaylist.id)) {
            pendingPlaylistId = null;
            if (autoResume) {
                autoResume = false;
                // The loaded playlist replaces the held one only when its track is played.
                playlist = loadedPlaylist;
                // The same choice as in handlePlay: the awaited index if it is valid, else the
                // first track when nothing is current.
                if (loadedPlaylist.isValidIndex(pendingTrackIndex)) {
                    loadedPlaylist.setCurrentIndex(pendingTrackIndex);
                } else if (loadedPlaylist.getCurrentItem() == null) {
                    // Nothing chosen yet: play starts at the first track of the play order.
                    loadedPlaylist.next(Playlist.AdvanceReason.MANUAL);
                }
                if (loadedPlaylist.getCurrentItem() != null) {
                    playItem(loadedPlaylist.getCurrentItem());
                }
            }
        }
    }

    /**
     * A new item is being played; label is its title.
     */
    protected void onTrackChanged(String label) {
        Intent broadcast = new Intent(BROADCAST_TRACK_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_TITLE, label);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The position reached in the current item of playlistId, in milliseconds.
     */
    protected void onProgress(String playlistId, long progress) {
        Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Positions are in milliseconds and fit an int; -1 means nothing is prepared.
        broadcast.putExtra(EXTRA_SEEK_POSITION, (int) progress);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Paused, skipped and rewound: the pages are told the position at once rather than at the next
     * tick.
     */
    protected void onPlaybackPaused() {
        onProgress(getPlaylistId(), getPosition());
    }

    protected void onPlaybackSkipped() {
        onProgress(getPlaylistId(), getPosition());
    }

    protected void onPlaybackRewound() {
        onProgress(getPlaylistId(), getPosition());
    }

    /**
     * Stopped: the service ends itself once no page is bound to it.
     */
    protected void onPlaybackStopped() {
        // While pages remain bound, the service lives on in the Stopped state; onDestroy runs
        // after the last one unbinds.
        stopSelf();
    }
}
