/*
 * Drives the page's playlist manager with its EXPAND, SAVE, LOAD and CANCEL intents. It checks
 * three things: the local broadcasts the manager sends, the status it persists, and the playlist
 * held in its static current-playlist slot. Every request carries the same file name in app
 * storage. handle runs onHandleIntent directly on the test thread and then drains the main looper,
 * so the broadcasts have arrived before the assertions read them. The current playlist is static,
 * so setUp clears it, otherwise one test's result would leak into the next.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.app400450.sixty.radio.Playlist.PlaylistExpander;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistLoader;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.ShoutcastServer;

/**
 * The playlist manager of page Shoutcastradio_1594224091_a261cf6f3a, driven with the intents and
 * extras the page sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1594224091_a261cf6f3a_PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the page's own prefix, with "action." or "broadcast." added.
     * Extra keys use the shorter EXTRA prefix without the page name.
     */
    private static final String PAGE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594224091_a261cf6f3a.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.";
    /**
     * Resolved in the app's private files directory; getFileStreamPath gives the same location the
     * manager reads and writes.
     */
    private static final String FILENAME = "Shoutcastradio_1594224091_a261cf6f3a_playlist.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Indexes into this list count across every handle call in one test, so the n-th request's
     * broadcast sits at the position given by all earlier ones.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action the manager sent would be
        // missed and not shift the indexes.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PAGE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * A fresh, created service for each request. No start command is sent, so nothing runs until
     * handle calls onHandleIntent.
     */
    private IntentServiceController<Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager> manager() {
        return Robolectric.buildIntentService(Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.class).create();
    }

    private void handle(IntentServiceController<Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager> controller,
                        Intent intent) {
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent request(String action) {
        // An explicit intent, addressed to the manager class, with no data URI and the action
        // built from PAGE.
        Intent intent = new Intent(PAGE + "action." + action, null, context,
                Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        return intent;
    }

    /** The page's EXPAND request, after it registered its base playlist with the manager. */
    private Intent expandRequest() {
        // EXPAND works on a base playlist already registered as current. This builds one for
        // PlaylistTest.PAGE_PATH with the automatic source and installs it before the request is
        // made.
        PlaylistExpander expander = new PlaylistExpander(context);
        expander.path = PlaylistTest.PAGE_PATH;
        expander.source = PlaylistSource.AUTOMATIC;
        Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = request("EXPAND");
        // Resource ids of the page's parallel track arrays: files, titles, descriptions and types.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1594224091_a261cf6f3a_track_types);
        // Asks the manager to save after expanding, which is why a successful expand yields a
        // second, PLAYLIST_SAVED, broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private String lastStatus() {
        // The STATUS extra of the most recent broadcast; it throws if nothing has been received
        // yet.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus savedStatus() {
        // The status the manager persisted, read independently of any broadcast.
        return Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getStatus(context);
    }

    @Test
    public void expandBuildsThePageStationsAndSavesThem() throws Exception {
        // PlaylistTest's server provides the page's playlist file. It is stopped in finally so a
        // throwing handle still releases the port.
        ShoutcastServer server = PlaylistTest.startServer(folder.newFolder("files"));
        try {
            handle(manager(), expandRequest());
        } finally {
            server.stop();
        }

        assertEquals(2, received.size());
        assertEquals(PAGE + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PlaylistTest.PAGE_PATH, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PAGE + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, savedStatus());
        Playlist expanded = Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist ends up with five tracks, and the file exists because of
        // SAVE_AFTER_EXPANDING.
        assertEquals(5, expanded.size());
        assertTrue(context.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void expandWithoutABasePlaylistOrWithAnUnreachablePlaylistFileFails() throws Exception {
        // setUp left no current playlist, so this EXPAND has no base and must fail.
        handle(manager(), request("EXPAND"));
        assertEquals(PAGE + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("ERROR_EXPANDING", lastStatus());

        // No server runs on the port of the page's playlist file.
        handle(manager(), expandRequest());
        // The same status is broadcast and persisted when the file cannot be fetched.
        assertEquals("ERROR_EXPANDING", lastStatus());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, savedStatus());
    }

    @Test
    public void saveThenLoadGivesTheSavedPlaylistBack() {
        // A one-track playlist with id "id"; the four arrays are parallel, one entry per track.
        Playlist playlist = new PlaylistExpander("id", "title").addTracks(new String[]{"a.mp3"},
                new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build();
        Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.setCurrentPlaylist(playlist);
        handle(manager(), request("SAVE"));
        assertEquals(PAGE + "broadcast.PLAYLIST_SAVED", received.get(0).getAction());
        assertEquals(FILENAME, received.get(0).getStringExtra(EXTRA + "FILENAME"));

        // Clearing the slot means a non-null playlist after LOAD can only have come from the file.
        Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.setCurrentPlaylist(null);
        handle(manager(), request("LOAD"));
        assertEquals(PAGE + "broadcast.PLAYLIST_LOADED", received.get(1).getAction());
        assertEquals("id", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load persists FRESH, not SAVED, and isSameAs confirms the content survived
        // the round trip.
        assertEquals(PlaylistStatus.FRESH, savedStatus());
        assertTrue(Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getCurrentPlaylist().isSameAs(playlist));
    }

    @Test
    public void saveWithoutAPlaylistReportsAnError() {
        // No playlist is current, since setUp cleared it, so there is nothing to save.
        handle(manager(), request("SAVE"));
        assertEquals(PAGE + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("ERROR_SAVING", lastStatus());
    }

    /** Rewrites the saved file's time to now plus offsetMillis. */
    private void saveAged(long offsetMillis) throws Exception {
        // Saves an empty playlist through PlaylistLoader, then rewrites only the JSON "timestamp"
        // field. For example, -25 h stores a time 90,000,000 ms in the past.
        Playlist playlist = new PlaylistExpander("id", "title").build();
        new PlaylistLoader(playlist).save(context, FILENAME);
        JSONObject file = new JSONObject(new String(Files.readAllBytes(
                context.getFileStreamPath(FILENAME).toPath()), StandardCharsets.UTF_8));
        file.put("timestamp", System.currentTimeMillis() + offsetMillis);
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        try (FileOutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeOrFromTheFutureIsStaleAndAMissingOrUnreadableOneIsNotLoaded() throws Exception {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        // A plain LOAD carries no MAX_AGE extra, and a 25-hour-old file is reported STALE, so the
        // manager's default limit is below 25 h.
        saveAged(-25L * 60 * 60 * 1000);
        handle(manager(), request("LOAD"));
        assertEquals(PAGE + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
        assertEquals("STALE", lastStatus());
        assertNull(Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getCurrentPlaylist());

        // The page's load intent asks for any age.
        handle(manager(), Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.createLoadIntent(context, FILENAME));
        // createLoadIntent accepts the same 25-hour-old file, as the second broadcast.
        assertEquals(PAGE + "broadcast.PLAYLIST_LOADED", received.get(1).getAction());

        // The timestamp is one minute ahead. Even with a one-day limit the file is STALE, so a
        // time in the future is rejected whatever the max age.
        saveAged(60000);
        Intent load = request("LOAD");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", day);
        handle(manager(), load);
        assertEquals("STALE", lastStatus());

        context.deleteFile(FILENAME);
        handle(manager(), request("LOAD"));
        // With the file deleted, the fourth broadcast reports NOT_FOUND.
        assertEquals(PAGE + "broadcast.PLAYLIST_NOT_LOADED", received.get(3).getAction());
        assertEquals("NOT_FOUND", lastStatus());

        // Text that is not JSON gives ERROR_LOADING, both broadcast and persisted.
        Files.write(context.getFileStreamPath(FILENAME).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        handle(manager(), request("LOAD"));
        assertEquals(PAGE + "broadcast.PLAYLIST_NOT_LOADED", received.get(4).getAction());
        assertEquals("ERROR_LOADING", lastStatus());
        assertEquals(PlaylistStatus.ERROR_LOADING, savedStatus());
    }

    @Test
    public void aCancelledLoadReportsCancelledAndKeepsNoPlaylist() throws Exception {
        saveAged(0);
        // One controller for both calls, because the cancel request must be recorded on the same
        // service instance that then handles LOAD.
        IntentServiceController<Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager> controller = manager();
        // CANCEL goes through onStartCommand, not onHandleIntent, and its effect is already in
        // place when LOAD runs.
        controller.get().onStartCommand(request("CANCEL"), 0, 1);
        handle(controller, request("LOAD"));
        // A cancelled load is reported as ERROR with CANCELLED_LOADING, and no playlist is kept.
        assertEquals(PAGE + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_LOADING", lastStatus());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, savedStatus());
        assertNull(Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getCurrentPlaylist());
    }
}
