package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of issue #14's pages whose path or result differs from page to page, each page opened
 * from the launcher with the stand-in server for its stations and the device's part from Device.
 * A row gives what each page shows where the pages differ.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PageIssue14Test {
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String SONG = "http://127.0.0.1:8765/files/song1.mp3";
    private static final String STATUS = "Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps";

    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Page, its notification-sound flag, the title and artist its track info shows for the
        // file and for the asset (null: hidden), whether a failed stream lookup opens the track
        // info, and what its context group 13 does to a running download.
        return Arrays.asList(new Object[][]{
                {"Shoutcastradio_1594225922_6928309611", "notificationAllowed", "Song One", null, "Chime", null, false, "pin"},
                {"Shoutcastradio_1594226880_b093661bb8", "notificationAllowed", "Morning Loop", "The Stand-ins", "Chime", "Sixty Radio", false, "cancel"},
                {"Shoutcastradio_1594228670_ce8f049245", "canSetNotificationSound", "Morning Loop", "The Stand-ins", "Chime", "Sixty Radio", true, "cancel"},
                {"Shoutcastradio_1594231653_3c7591a9a2", "notificationAllowed", "Song One", null, "Chime", null, false, "unpin"},
                {"Shoutcastradio_1594233207_3fb67bd6b1", "notificationMenuEnabled", "Song One", null, "Chime", null, false, "cancel"},
                {"Shoutcastradio_1594234352_271b5526c7", "notificationAllowed", "Song One", "The Stand-ins", "Chime", "Sixty Radio", false, "cancel"},
        });
    }

    private final String pageName;
    private final String notificationFlag;
    private final String fileTitle;
    private final String fileArtist;
    private final String assetTitle;
    private final String assetArtist;
    private final boolean failedLookupShowsInfo;
    private final String group13;
    private PageDriver driver;
    private AudioService audioService;

    public PageIssue14Test(String pageName, String notificationFlag, String fileTitle, String fileArtist,
                           String assetTitle, String assetArtist, boolean failedLookupShowsInfo, String group13) {
        this.pageName = pageName;
        this.notificationFlag = notificationFlag;
        this.fileTitle = fileTitle;
        this.fileArtist = fileArtist;
        this.assetTitle = assetTitle;
        this.assetArtist = assetArtist;
        this.failedLookupShowsInfo = failedLookupShowsInfo;
        this.group13 = group13;
    }

    @Before
    public void setUp() throws Exception {
        driver = new PageDriver(new Device(), pageName);
        audioService = driver.device.service(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStatusOfItsServer() throws Exception {
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            driver.contextMenu(0, "Track info");
            Dialog dialog = driver.trackInfoDialog();

            assertEquals("Sixty Live\n\n" + driver.device.server.songPlaying(), PageDriver.text(dialog, R.id.title_text));
            assertEquals(STATUS, PageDriver.text(dialog, R.id.shoutcast_text));
            assertNull(PageDriver.text(dialog, R.id.artist_text));
            assertEquals("The live stream of the stand-in server", PageDriver.text(dialog, R.id.description_text));
        }
    }

    @Test
    public void trackInfoOfAFileShowsWhatThePageReadsOfItsTags() throws Exception {
        driver.contextMenu(1, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals(fileTitle, PageDriver.text(dialog, R.id.title_text));
        assertEquals(fileArtist, PageDriver.text(dialog, R.id.artist_text));
        assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        assertEquals("A tagged song to download", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsWhatThePageReadsOfItsTags() throws Exception {
        driver.contextMenu(2, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals(assetTitle, PageDriver.text(dialog, R.id.title_text));
        assertEquals(assetArtist, PageDriver.text(dialog, R.id.artist_text));
        assertEquals("A short sound shipped with the app", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookup() throws Exception {
        driver.device.server.stop();
        driver.contextMenu(0, "Track info");
        driver.device.pass(1000);

        if (failedLookupShowsInfo) {
            Dialog dialog = driver.trackInfoDialog();
            assertEquals("Sixty Live", PageDriver.text(dialog, R.id.title_text));
            assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        } else {
            // The page has no way out of the lookup but the user's cancel: the progress stays.
            assertTrue(shadowOf(driver.page).getDialogById(PageDriver.DIALOG_GETTING_TRACK_INFO).isShowing());
            assertNull(shadowOf(driver.page).getDialogById(PageDriver.DIALOG_TRACK_INFO));
        }
    }

    @Test
    public void shareOfAChosenStationSendsItsTitleAndAddress() throws Exception {
        driver.contextMenu(1, "Share");
        assertEquals("Listening to Song One " + SONG, driver.sharedText());
        driver.contextMenu(2, "Share");
        assertEquals("Listening to Chime", driver.sharedText());
    }

    @Test
    public void aStationBecomesTheNotificationSoundOnceStorageMayBeWritten() throws Exception {
        driver.field(notificationFlag, true);

        driver.contextMenu(1, "Set as notification sound");
        ShadowActivity.PermissionsRequest request = shadowOf(driver.page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(driver.device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.device.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(driver.page, RingtoneManager.TYPE_NOTIFICATION) != null);

        driver.contextMenu(0, "Set as notification sound");
        assertEquals("A live stream cannot be the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsWithAndWithoutPlayAndDeleteGoThroughTheCache() throws Exception {
        AudioCacheService cache = driver.device.service(AudioCacheService.class);

        driver.contextGroup(12, 1);
        File file = new File(cache.getFilePath(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(file.exists());

        driver.contextGroup(19, 1);
        driver.device.until(() -> !file.exists());

        driver.contextGroup(11, 1);
        driver.device.pass(1000);
        assertTrue(file.exists());
        assertEquals("Song One", driver.text(R.id.track_title));
    }

    @Test
    public void contextGroup13CancelsARunningDownloadOrPinsOrUnpinsTheFile() throws Exception {
        AudioCacheService cache = driver.device.service(AudioCacheService.class);

        if (group13.equals("cancel")) {
            driver.device.server.filesBytesPerSecond = 20000;
            driver.page.onContextItemSelected(new RoboMenu(driver.page).add(12, 1, 0, ""));
            driver.contextGroup(13, 1);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
            assertFalse(new File(cache.getFilePath(SONG)).exists());
        } else {
            driver.contextGroup(12, 1);
            driver.contextGroup(13, 1);
            assertEquals(group13.equals("pin"), cache.getItem(SONG).pinned);
        }
    }

    @Test
    public void aPageAskedForATrackPlaysItButOneOpenedFromTheNotificationPlaysNone() throws Exception {
        driver.click(R.id.stop);
        Intent open = new Intent().setClassName(driver.device.app, pageName);

        driver.device.start(driver.page.getClass(), new Intent(open).putExtra("fromNotification", true));
        driver.device.pass(1000);
        assertTrue(audioService.isStopped());

        driver.device.start(driver.page.getClass(), open.putExtra("AutoPlayTrack", 2));
        driver.device.run();
        driver.device.pass(1000);
        assertEquals("Chime", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
    }
}
