/*
 * Tests FileDownloader against a ShoutcastServer that serves a temporary folder, calling
 * onHandleIntent directly and recording every local broadcast it sends. Each request gives a
 * source URL, a target path, text/html as a refused type, and an "echo" extra that should come
 * back on completion. The tests check the order of broadcasts, the byte counts reported, the saved
 * contents, a refusal, a cancel sent from the test thread while another thread downloads, and
 * keeping an existing file.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShoutcastServer server;
    private final List<Intent> received = new ArrayList<>();
    private byte[] song;

    @Before
    public void setUp() throws Exception {
        File files = folder.newFolder("files");
        // 300 000 bytes from a Random seeded with 7 give the same content on every run, so the
        // saved file can be compared byte for byte.
        song = new byte[300000];
        new java.util.Random(7).nextBytes(song);
        Files.write(new File(files, "song.mp3").toPath(), song);
        // An HTML page, so one test can request content of a refused type.
        Files.write(new File(files, "page.html").toPath(), "<html></html>".getBytes());
        server = new ShoutcastServer(0, files).start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.ACTION_DOWNLOADING,
                FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
                FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED}) {
            filter.addAction(action);
        }
        // Every category on an intent must appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html")));
        // An extra the downloader does not read itself; the completion broadcast is expected to
        // carry it back.
        intent.putExtra("echo", "kept");
        return intent;
    }

    private void handle(Intent intent) {
        // Only onCreate runs; onHandleIntent is called on the test thread, and the idle then
        // delivers the queued broadcasts.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent)
                .create().get();
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void downloadsUrlToFileWithProgressAndEchoedExtras() throws Exception {
        File to = folder.newFolder("out");
        // The target is a directory, so the file should be saved under the name in the URL,
        // "song.mp3".
        handle(request("/files/song.mp3", to));

        // One progress broadcast is expected, with progress equal to the total of 300 000 bytes.
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING,
                FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED), actions());
        Intent progress = received.get(1);
        assertEquals(song.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(song.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        Intent done = received.get(2);
        File file = new File(to, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("kept", done.getStringExtra("echo"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusesUnacceptableContentTypeAndMissingFiles() throws Exception {
        // The target here is a file path, and after the refusal nothing may be left at it.
        File to = new File(folder.getRoot(), "page.html");
        handle(request("/files/page.html", to));
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_ERROR),
                actions());
        assertEquals("Unacceptable content-type.",
                received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(to.exists());

        received.clear();
        handle(request("/files/absent.mp3", new File(folder.getRoot(), "absent.mp3")));
        // Only the last broadcast is checked for a missing file, so earlier ones may vary.
        assertEquals(FileDownloader.ACTION_ERROR, received.get(received.size() - 1).getAction());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // 8 MiB served at 2 MiB per second takes about 4 s, so the download is still running when
        // the cancel arrives.
        Files.write(new File(folder.getRoot(), "files/big.mp3").toPath(), new byte[8 << 20]);
        server.filesBytesPerSecond = 2 << 20;
        File to = new File(folder.getRoot(), "big.mp3");
        Intent intent = request("/files/big.mp3", to);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent)
                .create().get();
        // The download runs on its own thread, so the test thread stays free to pump broadcasts
        // and send the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Waits for the first broadcast, which shows the download has begun.
        while (received.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The cancel names the download by the same source URI and is handed to onStartCommand
        // while onHandleIntent is still running on the worker.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/files/big.mp3"));
        downloader.onStartCommand(cancel, 0, 2);
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled download must end with ACTION_CANCELLED, never report ACTION_DOWNLOADED, and
        // leave no file behind.
        assertFalse(actions().contains(FileDownloader.ACTION_DOWNLOADED));
        assertEquals(FileDownloader.ACTION_CANCELLED, received.get(received.size() - 1).getAction());
        assertFalse(to.exists());
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File to = folder.newFile("song.mp3");
        Files.write(to.toPath(), new byte[]{1, 2, 3});
        Intent intent = request("/files/song.mp3", to);
        // With overwrite off and the target already present, only ACTION_DOWNLOADED is expected,
        // with no ACTION_DOWNLOADING, and the three bytes stay unchanged.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        handle(intent);
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADED), actions());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(to.toPath()));
        assertTrue(to.exists());
    }
}
