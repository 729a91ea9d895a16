/*
 * Tests Playlist and its helpers without a page. The cases are building a page's stations from
 * resource arrays with a playlist file fetched from a local test server, and the null result of a
 * failed or cancelled build. They also cover stepping through tracks under each repeat and shuffle
 * mode, saving to and loading from a JSON file in app storage, and AudioItem matching and
 * parceling. The mode tests build three asset entries, which need no server.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.mivorio.app400450.sixty.radio.AudioItem.TrackType;
import com.mivorio.app400450.sixty.radio.Playlist.AdvanceReason;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistExpander;
import com.mivorio.app400450.sixty.radio.Playlist.PlaylistLoader;
import com.mivorio.app400450.sixty.radio.Playlist.RepeatMode;
import com.mivorio.app400450.sixty.radio.Playlist.ShuffleMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import stubs.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Given to the expander as its path; the build copies it into both the playlist id and the
     * folder.
     */
    static final String PAGE_PATH = "Shoutcastradio_1594224091_a261cf6f3a/radio_playlist_0";
    /**
     * A live entry of unknown length and a relative file name, which the expansion turns into an
     * address under the server's files folder, as entry 4 shows.
     */
    static final String STATIONS_M3U = "#EXTM3U\n"
            + "#EXTINF:-1,Sixty Live Again\n"
            + "http://127.0.0.1:8765/stream\n"
            + "#EXTINF:30,Song Two\n"
            + "song2.mp3\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Serves stations.m3u on the port the page's station URLs name. */
    static ShoutcastServer startServer(File files) throws Exception {
        // The file is written before the server starts, so it is there for the first request.
        Files.write(new File(files, "stations.m3u").toPath(), STATIONS_M3U.getBytes(StandardCharsets.UTF_8));
        return new ShoutcastServer(ShoutcastServer.DEFAULT_PORT, files).start();
    }

    private PlaylistExpander pageExpander() {
        // The path is set on the expander before the tracks are added; the four arrays give each
        // track's file, title, description and type by index.
        PlaylistExpander expander = new PlaylistExpander(context);
        expander.path = PAGE_PATH;
        return expander.fromResources(context,
                R.array.Shoutcastradio_1594224091_a261cf6f3a_track_files,
                R.array.Shoutcastradio_1594224091_a261cf6f3a_track_titles,
                R.array.Shoutcastradio_1594224091_a261cf6f3a_track_descriptions,
                R.array.Shoutcastradio_1594224091_a261cf6f3a_track_types);
    }

    @Test
    public void buildsThePageStationsAndExpandsItsPlaylistFile() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Shoutcastradio_1594224091_a261cf6f3a_track_types,
                R.array.Shoutcastradio_1594224091_a261cf6f3a_track_files));
        ShoutcastServer server = startServer(folder.newFolder("files"));
        Playlist playlist;
        // The server is stopped in finally, so a failed build does not leave it running for later
        // tests.
        try {
            playlist = pageExpander().build();
        } finally {
            server.stop();
        }

        assertEquals(PAGE_PATH, playlist.id);
        assertEquals(PAGE_PATH, playlist.folder);
        // Five entries: the page's three direct tracks, then the two from stations.m3u in file
        // order; the playlist entry itself is not kept.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).isAsset());
        assertFalse(playlist.getItem(2).hasShareableUri());
        AudioItem liveEntry = playlist.getItem(3);
        assertEquals("Sixty Live Again", liveEntry.title);
        assertTrue(liveEntry.type.isLiveStream());
        AudioItem fileEntry = playlist.getItem(4);
        assertEquals("http://127.0.0.1:8765/files/song2.mp3", fileEntry.uri);
        assertEquals(TrackType.FILE, fileEntry.type);
        // A new build has no current track.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aPlaylistFileThatCannotBeFetchedOrACancelledBuildGivesNoPlaylist() throws Exception {
        // The served folder is empty, so none.m3u cannot be fetched and the build gives null.
        ShoutcastServer server = new ShoutcastServer(0, folder.newFolder("empty")).start();
        try {
            assertNull(new PlaylistExpander("id", "title").addTracks(
                    new String[]{server.url("/files/none.m3u")}, new String[]{"More"},
                    new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            server.stop();
        }

        // An expander stays pending until it is built; a cancel before the build makes build
        // return null and marks the expander cancelled.
        PlaylistExpander expander = new PlaylistExpander("id", "title").addTracks(
                new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"});
        assertTrue(expander.isPending());
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    private Playlist threeTracks(RepeatMode repeatMode, ShuffleMode shuffleMode) {
        PlaylistExpander expander = new PlaylistExpander("list", "List").addTracks(
                new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        return expander.build();
    }

    @Test
    public void advancesInListOrderUnderEachRepeatMode() {
        // Trace with OFF: from no current track, next goes to 0; at index 2 a COMPLETED next
        // returns false and stays, a MANUAL next wraps to 0, and previous wraps back to 2.
        Playlist off = threeTracks(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertTrue(off.next(AdvanceReason.COMPLETED));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(2, off.getCurrentIndex());

        Playlist all = threeTracks(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed next from 2 to 0.
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = threeTracks(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 on completion, but a manual next still moves on.
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() {
        Playlist off = threeTracks(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        // Starting at 1, each completed next must give an index not yet played, until next returns
        // false after all three.
        off.setCurrentIndex(1);
        Set<Integer> played = new HashSet<>();
        played.add(off.getCurrentIndex());
        while (off.next(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(off.getCurrentIndex()));
        }
        assertEquals(3, played.size());

        // Six completed nexts from no current track make two rounds, each of which must cover all
        // three indexes.
        Playlist all = threeTracks(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        Set<Integer> firstRound = new HashSet<>();
        Set<Integer> secondRound = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(all.next(AdvanceReason.COMPLETED));
            firstRound.add(all.getCurrentIndex());
        }
        for (int i = 0; i < 3; i++) {
            assertTrue(all.next(AdvanceReason.COMPLETED));
            secondRound.add(all.getCurrentIndex());
        }
        assertEquals(3, firstRound.size());
        assertEquals(3, secondRound.size());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSavedTime() throws Exception {
        Playlist playlist = threeTracks(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(1);
        // The year is set after the build, to check that later changes to an item are saved too.
        playlist.getItem(2).year = "1999";
        // Taken before the save, so the saved timestamp must fall between it and the check.
        long before = System.currentTimeMillis();
        new PlaylistLoader(playlist).save(context, "page_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "page_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The loaded list counts as the same playlist by isSameAs but not by matches.
        assertTrue(loaded.isSameAs(playlist));
        assertFalse(loaded.matches(playlist));
        assertEquals("list", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(2).matches(playlist.getItem(2)));
        assertEquals("1999", loaded.getItem(2).year);
        // indexOf finds the original item in the loaded list by content, since the two are
        // different objects.
        assertEquals(2, loaded.indexOf(playlist.getItem(2)));
    }

    @Test
    public void aMissingFileThrowsAndABrokenOneFails() throws Exception {
        try {
            // A missing file makes load throw FileNotFoundException rather than set the failed
            // state.
            new PlaylistLoader().load(context, "missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = context.openFileOutput("broken_playlist.json", Context.MODE_PRIVATE)) {
            // A JSON text cut off after its first key makes load mark the loader failed instead of
            // throwing.
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "broken_playlist.json");
        assertTrue(loader.isFailed());

        PlaylistLoader cancelled = new PlaylistLoader();
        // A loader that is already cancelled stays cancelled through load.
        cancelled.state = PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "broken_playlist.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void sameItemNeedsTheSameUriTitleAndType() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/stream", "Live", "", TrackType.STREAM);
        AudioItem otherTitle = new AudioItem("http://127.0.0.1:8765/stream", "Again", "", TrackType.STREAM);
        // The same address and type with another title do not match; areSame counts two nulls as
        // the same and one null as different.
        assertFalse(item.matches(otherTitle));
        assertFalse(item.matches(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, item));

        Parcel parcel = Parcel.obtain();
        item.artist = "Artist";
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading, and recycled once the copy is made.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy matches the item and keeps the artist set after construction.
        assertTrue(copy.matches(item));
        assertEquals("Artist", copy.artist);
    }
}
