/*
 * Drives AudioService under Robolectric by calling its onStartCommand directly with play, pause,
 * stop, skip, rewind, next and previous intents, then advancing the main looper so the shadow
 * media players prepare, play and complete. Every test starts from setUp, which gives three
 * sources 60 s of audio, hands the service a three-item playlist and records each local state or
 * error broadcast. A state is recorded as its name followed by the player-type extra, so a play
 * sent with type 3 shows up as "Preparing3". Assertions read the service's state, the shadow
 * player's data source and position, and the two recorded lists.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.app400450.sixty.radio.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Index 0 of the playlist is this stream and indexes 1 and 2 are the songs, in the order
     * givenStations passes them to addTracks.
     */
    static final String STREAM = "http://127.0.0.1:8765/stream";
    static final String SONG_ONE = "http://127.0.0.1:8765/files/song1.mp3";
    static final String SONG_TWO = "http://127.0.0.1:8765/files/song2.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each entry joins the state extra and the player-type extra, such as "Playing3", in the order
     * the broadcasts arrived.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    /** A live stream and two 60 s songs, each prepared in 100 ms: the device's part. */
    static Playlist givenStations(String id) {
        // MediaInfo(60000, 100) gives each source a 60 000 ms duration and a 100 ms prepare delay,
        // so the 200 ms idle in send is enough for a play to reach Playing.
        for (String url : new String[]{STREAM, SONG_ONE, SONG_TWO}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(60000, 100));
        }
        // The four arrays line up by index, and only the first item is marked "stream";
        // aLiveStreamCannotBeSkippedOrRewound depends on index 0 being that item.
        return new Playlist.PlaylistExpander(id, "Stations").addTracks(
                new String[]{STREAM, SONG_ONE, SONG_TWO}, new String[]{"Live", "One", "Two"},
                new String[]{"", "", ""}, new String[]{"stream", "file", "file"}).build();
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due within the span,
        // so prepare delays, completions and posted callbacks fire in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() {
        playlist = givenStations("list");
        // The service is only created, never started or bound by the system; commands reach it
        // solely through direct onStartCommand calls.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // Every category on an intent must appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    // A missing player-type extra is recorded as 0 after the state name.
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE)
                            + intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
                }
            }
        }, filter);
    }

    /**
     * Tests pass -1 as the index for commands that do not choose a track; the player type 3 is
     * what comes back at the end of each recorded state.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        // Flags are 0 and the start id is 1 on every call.
        service.onStartCommand(intent, 0, 1);
        // 200 ms covers the 100 ms prepare delay, so each command has settled before the caller
        // asserts.
        idle(200);
    }

    private ShadowMediaPlayer player() {
        // Reads service.player afresh on each call, so it would throw once the service has
        // released its player, as it does after a stop.
        return shadowOf(service.player.mediaPlayer);
    }

    @Test
    public void playsTheChosenTrackAndTellsThePages() {
        send(service.getPlayAction(), 1);

        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(DataSource.toDataSource(SONG_ONE), player().getDataSource());
        assertTrue(player().isReallyPlaying());
        // Exactly two broadcasts are expected for one play: Preparing, then Playing.
        assertEquals(List.of("Preparing3", "Playing3"), states);
    }

    @Test
    public void pausesAndResumesTheSameItemWhereItWas() {
        send(service.getPlayAction(), 1);
        // After 5 s of playback the paused position must be at least 5000 ms.
        idle(5000);
        send(service.getPauseAction(), -1);
        int pausedAt = service.getPosition();
        ShadowMediaPlayer pausedPlayer = player();
        send(service.getPlayAction(), -1);

        assertEquals(PlaybackState.Playing, service.getState());
        assertTrue(pausedAt >= 5000);
        // The same shadow before and after shows that resuming reused the paused MediaPlayer
        // instead of making a new one.
        assertEquals(pausedPlayer, player());
        assertTrue(service.getPosition() >= pausedAt);
    }

    @Test
    public void playsADownloadedFileFromTheCache() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The map records a file path for SONG_ONE and pins that entry.
        map.setFilePath(SONG_ONE, map.createFilePath(SONG_ONE));
        map.setPinned(SONG_ONE, true);
        // An empty file is made at the mapped path and given its own media info, so the player can
        // prepare it like the remote song.
        File file = new File(map.getFilePath(SONG_ONE));
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(60000, 100));
        AudioCacheService.registerMap("audio_cache.dat", map);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The map is registered under the same name that selectFile then chooses.
        cache.selectFile("audio_cache.dat");
        // Makes a bindService call for AudioCacheService connect to this cache's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));
        // A fresh AudioService is built only after the bind is set up, so its creation finds the
        // cache; idle(10) lets the connection arrive before the play.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        idle(10);
        send(service.getPlayAction(), 1);

        // The player must be given the cached file's path, not the SONG_ONE URL.
        assertEquals(DataSource.toDataSource(file.getPath()), player().getDataSource());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void stopsAndReleasesThePlayer() {
        send(service.getPlayAction(), 2);
        send(service.getStopAction(), -1);

        assertEquals(PlaybackState.Stopped, service.getState());
        // Stopping releases the player, clears the current track, reports position -1 and stops
        // the service itself.
        assertNull(service.player);
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void skipsAndRewindsWithinTheTrackButNotPastItsEnds() {
        send(service.getPlayAction(), 1);
        idle(5000);
        int position = service.getPosition();
        send(service.getSkipAction(), -1);
        // Skip adds 10 000 ms, within 300 ms: from about 5 000 the player should be near 15 000.
        assertEquals(position + 10000, player().getCurrentPositionRaw(), 300);
        send(service.getRewindAction(), -1);
        // From about 15 000, two rewinds must end at 0, never below it.
        send(service.getRewindAction(), -1);
        assertEquals(0, player().getCurrentPositionRaw(), 300);
        // Seeking straight to 55 000 leaves less than 10 000 ms to the 60 000 ms end.
        service.player.seekTo(55000);
        idle(10);
        // This skip intent has no extras and is not followed by an idle, so the pending seek is
        // read before it completes, and it must be capped at the 60 000 ms duration.
        service.onStartCommand(new Intent(service.getSkipAction()), 0, 1);
        assertEquals(60000, player().getPendingSeek());
    }

    @Test
    public void aLiveStreamCannotBeSkippedOrRewound() {
        send(service.getPlayAction(), 0);
        idle(5000);
        send(service.getSkipAction(), -1);

        assertTrue(service.isStreaming());
        // Index 0 is the stream item, whose player does not support SEEK_TO.
        assertFalse(service.player.supports(AudioService.PlayerCommands.CommandType.SEEK_TO));
        // -1 means the skip left no seek pending.
        assertEquals(-1, player().getPendingSeek());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service.getPlayAction(), 1);
        // Next from "One" reaches "Two", and next from the last item wraps to "Live"; previous
        // then goes back to "Two".
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        assertEquals("Live", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);

        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void aFinishedTrackLeadsOnUntilTheLastOneWithRepeatOff() {
        send(service.getPlayAction(), 1);
        // After 60 000 ms, "One" has completed and playback has moved on to "Two".
        idle(60000);
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(PlaybackState.Playing, service.getState());
        // 61 000 ms more lets "Two", the last item, finish; the service then stops instead of
        // wrapping to the first item.
        idle(61000);

        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatFailsStopsPlaybackWithAnError() {
        // Makes setting SONG_TWO as the data source throw an IOException, so the play fails before
        // it prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG_TWO), new IOException("gone"));
        send(service.getPlayAction(), 2);
        assertEquals(PlaybackState.Stopped, service.getState());

        send(service.getPlayAction(), 1);
        // A media error is raised on the player while "One" plays, which must also stop playback.
        player().invokeErrorListener(1, 0);
        idle(10);

        assertEquals(PlaybackState.Stopped, service.getState());
        // Both errors are expected, in order: the failed data source first, then the player error.
        assertEquals(List.of("Unable to play Two", "Unable to play One"), errors);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        // Saves a second playlist, with id "other", as other.json; the load intent asks the
        // playlist manager service to read that file.
        new Playlist.PlaylistLoader(givenStations("other")).save(context, "other.json");
        Intent loadIntent = Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.createLoadIntent(context, "other.json");
        // This play names a playlist other than the current "list" and carries a PendingIntent
        // that the service can send to have it loaded.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "other");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(10);
        // While that playlist is not loaded, the service stays Stopped instead of playing index 2
        // of the current list.
        assertEquals(PlaybackState.Stopped, service.getState());

        Intent sent;
        // Other starts may be listed first, so started intents are skipped until the one whose
        // component matches the load intent.
        do {
            sent = shadowOf(context).getNextStartedService();
        } while (!loadIntent.getComponent().equals(sent.getComponent()));
        // The manager service is built with the sent intent and its handler is called directly on
        // the test thread.
        Robolectric.buildService(Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.class, sent)
                .create().get().onHandleIntent(sent);
        idle(200);

        // Once loaded, the waiting play is carried out: the service has switched to "other" and
        // plays its index 2.
        assertEquals("other", service.getPlaylist().id);
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void aWaitingPlayIsDroppedByTheUserOrByAnExpansion() {
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "other");
        // This load intent only points back at AudioService, so the playlist never loads by
        // itself; the test feeds the static callbacks directly.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                new Intent(context, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Turning auto-resume off while the play waits drops it, so the later load must leave the
        // "list" playlist in place.
        service.setAutoResume(false);
        AudioService.onPlaylistLoaded(givenStations("other"));
        idle(200);
        assertEquals("list", service.getPlaylist().id);

        service.onStartCommand(play, 0, 1);
        // An expansion that arrives before the load also drops the waiting play, and the service
        // stays on "list" and Stopped.
        AudioService.onPlaylistExpanded(givenStations("other"));
        AudioService.onPlaylistLoaded(givenStations("other"));
        idle(200);

        assertEquals("list", service.getPlaylist().id);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aPassingLossOfFocusPausesOrDucksUntilFocusReturns() {
        send(service.getPlayAction(), 1);
        // A loss that allows ducking keeps playback going at 0.2 volume.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(0.2f, player().getLeftVolume(), 0.01f);

        // A transient loss pauses, and the gain that follows resumes at full volume.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.getState());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1.0f, player().getLeftVolume(), 0.01f);

        // After a permanent loss, a later gain leaves playback Paused, unlike the transient case.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.getState());
    }

    @Test
    public void resetTakesTheTrackBackToItsStart() {
        send(service.getPlayAction(), 1);
        idle(5000);
        // From about 5 000 ms, resetPlayback must bring the player back to 0, within 100 ms, and
        // keep it Playing.
        service.resetPlayback();
        idle(10);

        assertEquals(0, player().getCurrentPositionRaw(), 100);
        assertEquals(PlaybackState.Playing, service.getState());
    }
}
