/*
 * Robolectric tests for AudioCacheService and AudioCacheMap against a local ShoutcastServer that
 * serves files from a temporary folder. setUp writes two identical 300000-byte songs, starts the
 * server, builds and binds the service, and registers a local receiver that records every cache
 * broadcast in received. Tests act on the service directly or through startCommand, then call
 * await, which keeps running services the app started and idling the main looper until a condition
 * holds. last and extra read the newest matching broadcast, so steps clear received before waiting
 * on a fresh result.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and extras are spelled out from this prefix, so the test checks the exact strings
     * the service sends.
     */
    private static final String PREFIX = "com.mivorio.app400450.sixty.radio.";
    private static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String ERROR = PREFIX + "AudioCache.broadcast.ERROR";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, progress ones excepted; last() searches it from the end.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per started service class, keyed by class name, so repeated starts reach the
     * same instance; all are destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Incremented for each forwarded start so every startCommand gets a new id.
     */
    private int startId;
    private ShoutcastServer server;
    private File files;
    private byte[] song;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Copy of the download notification taken at each progress broadcast. The live one is gone
     * once the download ends, so assertions on its text and maximum use this copy.
     */
    private Notification progressNotification;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage; failedDownloadIsReportedAndLeavesNoNotification
        // shows that none is queued without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files = folder.newFolder("files");
        // Random(5) gives the same bytes on every run; song.mp3 and other.mp3 get identical
        // content.
        song = new byte[300000];
        new Random(5).nextBytes(song);
        Files.write(new File(files, "song.mp3").toPath(), song);
        Files.write(new File(files, "other.mp3").toPath(), song);
        server = new ShoutcastServer(0, files).start();
        startService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addAction(FileDownloader.ACTION_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's own receivers, so it sees each broadcast once the service has.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (FileDownloader.ACTION_PROGRESS.equals(intent.getAction()))
                    progressNotification = downloadNotification();
                else
                    received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver goes first, so broadcasts sent while services are destroyed are not
        // recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        controller.destroy();
        for (ServiceController<? extends Service> other : started.values())
            other.destroy();
        server.stop();
    }

    /** Starts the service and binds to it as the pages do. */
    @SuppressWarnings("unchecked")
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly on the created service with no ServiceConnection involved, and
        // the binder's serviceRef yields the instance.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** Plays the system's part: each service the app starts runs in one instance of its class. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains every start the shadow recorded, including ones made while earlier starts run,
        // since the loop asks again after each.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> other = started.get(name);
            if (other == null) {
                // The first intent for a class creates its service; later ones are delivered to
                // that same controller.
                other = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                started.put(name, other);
            }
            other.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Waits up to 20 seconds. Each round runs newly started services, idles the main looper so
        // posted work and local broadcasts arrive, then sleeps 5 ms to let background threads move
        // on.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private Intent last(String action) {
        // Searched newest first, so a repeated action yields its most recent intent; null when
        // there is none.
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(action))
                return received.get(i);
        return null;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the notification with this id has been cancelled, which the tests use to check
        // that downloads leave none behind.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private void selectFileAndWait(String filename) throws Exception {
        received.clear();
        service.selectFile(filename);
        // A file not written yet is reported as an error.
        await(() -> last(ERROR) != null || filename.equals(extra(last(PREFIX + "AudioCache.broadcast.LOADED"), "FILENAME")));
    }

    private static String extra(Intent intent, String name) {
        // Null-tolerant, so await conditions can call it before the broadcast exists.
        return intent == null ? null : intent.getStringExtra(PREFIX + "extra." + name);
    }

    private String download(String path) throws Exception {
        String url = server.url(path);
        received.clear();
        // true means the request was accepted. The wait ends on DOWNLOADED or ERROR, so failing
        // downloads return too, with the URL for later checks.
        assertTrue(service.downloadIfAbsent(url));
        await(() -> last(DOWNLOADED) != null || last(ERROR) != null);
        return url;
    }

    @Test
    public void downloadsIntoTheCacheWithAProgressNotificationThatEndsWhenDone() throws Exception {
        String url = server.url("/files/song.mp3");
        // FLAG_IMMUTABLE broadcast carrying action "play", passed as AUTOPLAY_INTENT; the test
        // later finds it as the first broadcast intent sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play);
        // Started as the system would, through startCommand with a DOWNLOAD intent rather than a
        // method call.
        controller.withIntent(intent).startCommand(0, 1);
        // The notification exists as soon as startCommand returns, before any await.
        assertTrue(downloadNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Downloading"));

        await(() -> last(DOWNLOADED) != null);
        assertEquals("song.mp3", progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The maximum is the song's 300000 bytes, so the download knows the file length.
        assertEquals(song.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(service.getFilePath(url), extra(last(DOWNLOADED), "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        // getBroadcastIntents records global broadcasts, which are kept apart from the local ones
        // in received.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(downloadNotification());
    }

    @Test
    public void cachedItemIsDownloadedAgainOnlyWhenOverwritten() throws Exception {
        String url = download("/files/song.mp3");
        File file = new File(service.getFilePath(url));
        // The cached file is overwritten with 3 bytes to see whether the service checks its
        // content.
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        received.clear();
        assertTrue(service.downloadIfAbsent(url));
        shadowOf(Looper.getMainLooper()).idle();
        // ALREADY_IN_CACHE arrives and no service is started, so presence alone counts, not
        // content.
        assertEquals(file.getPath(), extra(last(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE"), "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());

        received.clear();
        // This call fetches again despite the cache entry and restores all 300000 bytes.
        assertTrue(service.download(url, true, false, null));
        await(() -> last(DOWNLOADED) != null);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertNull(downloadNotification());
    }

    @Test
    public void failedDownloadIsReportedAndLeavesNoNotification() throws Exception {
        // The server has no absent.mp3; its error status reaches the message, which must contain
        // 404.
        String url = download("/files/absent.mp3");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertEquals(url, extra(last(ERROR), "FILE"));
        assertTrue(extra(last(ERROR), "ERROR_MESSAGE").contains("404"));
        assertNull(downloadNotification());

        // Without storage nothing is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.downloadIfAbsent(server.url("/files/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsTheRunningAndAQueuedDownloadAndTheOthersGoOn() throws Exception {
        // 8 << 20 is 8388608 bytes, served at 2 << 20, or 2097152 bytes per second, which takes
        // about 4 seconds: long enough to cancel mid-download.
        Files.write(new File(files, "big.mp3").toPath(), new byte[8 << 20]);
        server.filesBytesPerSecond = 2 << 20;
        String big = server.url("/files/big.mp3");
        String song = server.url("/files/song.mp3");
        String other = server.url("/files/other.mp3");
        service.downloadIfAbsent(big);
        service.downloadIfAbsent(song);
        service.downloadIfAbsent(other);
        // Waiting for big to be DOWNLOADING makes the cancel below hit a running download.
        await(() -> service.getItem(big).state == CacheItem.CacheState.DOWNLOADING);

        // other is cancelled while still queued and big while it runs; song, between them, must
        // still complete.
        service.cancelDownload(other);
        service.cancelDownload(big);
        await(() -> service.getItem(song).state == CacheItem.CacheState.DOWNLOADED
                && service.getItem(other).state == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(big).state);
        // Neither cancelled download leaves a file at its cache path.
        assertFalse(new File(service.getFilePath(big)).exists());
        assertFalse(new File(service.getFilePath(other)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deletesACachedFileAndReportsOneThatCannotBeDeleted() throws Exception {
        String url = download("/files/song.mp3");
        String path = service.getFilePath(url);
        Intent intent = new Intent(PREFIX + "AudioCache.action.DELETE");
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        controller.withIntent(intent).startCommand(0, 2);
        await(() -> last(PREFIX + "AudioCache.broadcast.DELETED") != null);
        assertEquals(path, extra(last(PREFIX + "AudioCache.broadcast.DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        String stuck = download("/files/other.mp3");
        File file = new File(service.getFilePath(stuck));
        // Replacing the cached file with a non-empty directory makes the file deletion fail.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        // true only means the request was taken; the failure comes later as an ERROR broadcast,
        // and the item stays cached.
        assertTrue(service.deleteItem(stuck));
        await(() -> last(ERROR) != null);
        assertEquals("Unable to delete " + file.getPath(), extra(last(ERROR), "ERROR_MESSAGE"));
        assertTrue(service.isCached(stuck));
    }

    @Test
    public void savesTheCacheFileAndLoadsItBack() throws Exception {
        // Selecting saved.dat first makes it the file that the entries below belong to and that
        // SAVE_CACHE writes.
        selectFileAndWait("saved.dat");
        service.setItemState("a", CacheItem.CacheState.STOPPED);
        service.setItemProgress("a", 1234);
        service.setItemPinned("b", true);
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
        controller.withIntent(save).startCommand(0, 1);
        await(() -> "saved.dat".equals(extra(last(PREFIX + "AudioCache.broadcast.SAVED"), "FILENAME")));

        // As after a restart of the app: a new service and no maps in memory
        controller.destroy();
        // The values checked below can then only come from the saved file.
        AudioCacheService.registerMap("saved.dat", null);
        startService();
        selectFileAndWait("saved.dat");
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem("a").state);
        assertEquals(1234, service.getItem("a").progress);
        assertTrue(service.getItem("b").pinned);
    }

    @Test
    public void switchesCacheFilesAndMergesAnOlderOne() throws Exception {
        // Entries made before any file is selected go into the first file selected.
        service.setItemState("early", CacheItem.CacheState.STOPPED);
        selectFileAndWait("old.dat");
        assertTrue(service.hasItem("early"));
        service.setItemState("kept", CacheItem.CacheState.STOPPED);
        service.setItemState("both", CacheItem.CacheState.STOPPED);
        // Switching to new.dat saves old.dat, which the wait below confirms, and leaves kept out
        // of the current entries.
        selectFileAndWait("new.dat");
        await(() -> "old.dat".equals(extra(last(PREFIX + "AudioCache.broadcast.SAVED"), "FILENAME")));
        assertFalse(service.hasItem("kept"));
        service.setItemState("both", CacheItem.CacheState.PAUSED);

        received.clear();
        service.loadInBackground("old.dat");
        // The merge ends by deleting old.dat, so its disappearance marks completion.
        await(() -> !app.getFileStreamPath("old.dat").exists());
        assertEquals("old.dat", extra(last(PREFIX + "AudioCache.broadcast.LOADED"), "FILENAME"));
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem("kept").state);
        // both keeps PAUSED from the current entries over STOPPED from old.dat: current entries
        // win when both hold a key.
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem("both").state);
        // The merged file is not loaded again.
        service.loadInBackground("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastRecentlyUsedEntryWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed entry's file deletion as serial and
        // result.
        AudioCacheMap map = new AudioCacheMap(2, (serial, file, success) -> deleted.add(serial + " " + success));
        File file = new File(map.createFilePath("http://host/a.mp3"));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setFilePath("a", file.getPath());
        map.setState("b", CacheItem.CacheState.QUEUED);
        // Reading a makes it more recent than b, so b is the one dropped when c arrives.
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("b"));
        // With c and a left, a is now the least recently used and goes when d is added.
        map.setState("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("a"));
        // The deletion is reported later, so the test waits; b had no file path and reports
        // nothing.
        await(() -> !deleted.isEmpty());
        assertEquals(List.of("a true"), deleted);
        assertFalse(file.exists());
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        selectFileAndWait("then.dat");
        String url = server.url("/files/song.mp3");
        // The download is started while then.dat is the current file.
        service.downloadIfAbsent(url);
        selectFileAndWait("now.dat");
        await(() -> last(DOWNLOADED) != null);
        // The finished download is not added to now.dat.
        assertFalse(service.hasItem(url));
        assertNull(downloadNotification());

        controller.destroy();
        AudioCacheService.registerMap("then.dat", null);
        startService();
        // Reloading then.dat from disk shows the download recorded there, pinned, with the full
        // file.
        selectFileAndWait("then.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.getItem(url).pinned);
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    @Test
    public void aFailedDownloadForACacheFileNoLongerCurrentCanBeAskedForAgain() throws Exception {
        selectFileAndWait("before.dat");
        String url = server.url("/files/absent.mp3");
        service.downloadIfAbsent(url);
        selectFileAndWait("after.dat");
        // isPending turns false after the failure, so a later request for url is not blocked.
        await(() -> !service.isPending(url));
        assertNull(downloadNotification());
    }
}
