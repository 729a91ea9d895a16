/*
 * Tests that UrlInfoTask and AssetInfoTask turn a file's tags into the TrackInfo they hand to
 * their callback. Each test first registers with ShadowMediaMetadataRetriever the tags, or the
 * failure, for one data source. It then runs a task, waits for it in finish and reads what the
 * shared callback stored in told and received. A ShoutcastServer on a free loopback port is
 * started before every test and stopped after it, serving the temporary folder and the song files
 * it makes itself.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import stubs.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TagInfoTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShoutcastServer server;
    /**
     * Set by the callback; the last test clears it before its second run, so a true value shows
     * that this run reached the callback.
     */
    private boolean told;
    private TrackInfo received;
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            told = true;
            received = trackInfo;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads back the one it got.
        server = new ShoutcastServer(0, folder.getRoot()).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The device's part: the tags its retriever finds in the file. */
    private static void tag(DataSource file, String title, String artist, String album, String year,
                            String genre) {
        // The shadow answers extractMetadata only for a source equal to the one the task passes to
        // setDataSource, so the key registered here must match the task's.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to ten seconds for the background work, then idles the main looper so the
        // callback posted there runs before the asserts.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void urlInfoTaskReadsTheTagsOfAFileOnTheServer() throws Exception {
        final String url = server.url("/files/song1.mp3");
        // The tags come from what is registered here under this URL, not from bytes the task reads
        // off the server.
        tag(DataSource.toDataSource(url, new HashMap<String, String>()),
                "Morning Loop", "The Stand-ins", "Loopback Sessions", "2019", "Ambient");
        finish(new UrlInfoTask(callback).execute(url));
        assertEquals("Morning Loop", received.title);
        assertEquals("The Stand-ins", received.artist);
        assertEquals("Loopback Sessions", received.album);
        assertEquals("2019", received.year);
        assertEquals("Ambient", received.getDescription());
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        final File file = folder.newFile("asset.mp3");
        // The shadow retriever never decodes these bytes; the file only has to exist so
        // ParcelFileDescriptor.open succeeds.
        Files.write(file.toPath(), new byte[417]);
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        tag(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()),
                "Quiet Carrier", "Null Signal", "Silent Frames", "2021", "Ambient");
        finish(new AssetInfoTask(callback).execute(asset));
        assertEquals("Quiet Carrier", received.title);
        assertEquals("2021", received.year);
    }

    @Test
    public void anUntaggedFileHasNoTagsAndAnUnreadableOneNoInfo() throws Exception {
        // Nothing is registered for this URL, so every key reads as null and the description comes
        // back empty.
        finish(new UrlInfoTask(callback).execute(server.url("/files/untagged.mp3")));
        assertNull(received.title);
        assertNull(received.year);
        assertEquals("", received.getDescription());

        final String missing = server.url("/files/missing.mp3");
        // setDataSource for this source now throws, and the task must still call back, with a null
        // TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("not found"));
        told = false;
        finish(new UrlInfoTask(callback).execute(missing));
        assertTrue(told);
        assertNull(received);
    }
}
