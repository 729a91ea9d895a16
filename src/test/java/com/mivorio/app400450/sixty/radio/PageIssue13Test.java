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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of issue #13's pages whose path or result differs from page to page, each page opened
 * from the launcher with the stand-in server for its stations and the device's part from Device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PageIssue13Test {
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String SONG = "http://127.0.0.1:8765/files/song1.mp3";
    private static final int GROUP_DOWNLOAD_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK_NO_PLAY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * Per page: its name; the flag that offers the notification sound; what the track-info dialog
     * shows as artist for a file and an asset (null: the page shows no tags); what a failed lookup
     * of the live stream shows (a toast's text, or null when the dialog shows the title alone, or
     * "" when only the progress closes); the share text of the chosen file.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Shoutcastradio_1594226761_04589f587b", "notificationMenuEnabled", null, null, null},
                {"Shoutcastradio_1594228573_1253380f7e", "notificationEnabled", null, null, ""},
                {"Shoutcastradio_1594231301_e769c3ef23", "notificationAllowed", null, null, null},
                {"Shoutcastradio_1594232885_d59d8f907a", "notificationEnabled", "The Stand-ins", "Sixty Radio", "Error getting the track info."},
                {"Shoutcastradio_1594234275_3330790056", "notificationSoundEnabled", null, null, null},
        });
    }

    private final String pageName;
    private final String notificationFlag;
    private final String fileArtist;
    private final String assetArtist;
    private final String failedLookup;
    private PageDriver driver;
    private AudioService audioService;

    public PageIssue13Test(String pageName, String notificationFlag, String fileArtist, String assetArtist,
                           String failedLookup) {
        this.pageName = pageName;
        this.notificationFlag = notificationFlag;
        this.fileArtist = fileArtist;
        this.assetArtist = assetArtist;
        this.failedLookup = failedLookup;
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
            assertEquals("Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                    PageDriver.text(dialog, R.id.shoutcast_text));
            assertNull(PageDriver.text(dialog, R.id.artist_text));
            assertEquals("The live stream of the stand-in server", PageDriver.text(dialog, R.id.description_text));
        }
    }

    @Test
    public void trackInfoOfAFileShowsItsTitleAndWhatTagsThePageShows() throws Exception {
        driver.contextMenu(1, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals("Song One", PageDriver.text(dialog, R.id.title_text));
        assertEquals(fileArtist, PageDriver.text(dialog, R.id.artist_text));
        assertEquals((fileArtist == null) ? null : "Loopback Sessions", PageDriver.text(dialog, R.id.album_text));
        assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        assertEquals("A tagged song to download", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndWhatTagsThePageShows() throws Exception {
        driver.contextMenu(2, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals("Chime", PageDriver.text(dialog, R.id.title_text));
        assertEquals(assetArtist, PageDriver.text(dialog, R.id.artist_text));
        assertEquals((assetArtist == null) ? null : "2020", PageDriver.text(dialog, R.id.year_text));
        assertEquals("A short sound shipped with the app", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLookupOfTheStreamEndsTheProgress() throws Exception {
        driver.device.server.stop();
        driver.contextMenu(0, "Track info");
        driver.device.until(() -> shadowOf(driver.page).getDialogById(PageDriver.DIALOG_GETTING_TRACK_INFO) == null);

        if (failedLookup == null) {
            Dialog dialog = driver.trackInfoDialog();
            assertEquals("Sixty Live", PageDriver.text(dialog, R.id.title_text));
            assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        } else {
            Dialog dialog = shadowOf(driver.page).getDialogById(PageDriver.DIALOG_TRACK_INFO);
            assertTrue((dialog == null) || !dialog.isShowing());
            assertEquals(failedLookup.isEmpty() ? null : failedLookup, ShadowToast.getTextOfLatestToast());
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

        driver.contextGroup(GROUP_DOWNLOAD_TRACK_NO_PLAY, 1);
        File file = new File(cache.getFilePath(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(file.exists());
        assertEquals("Sixty Live", audioService.getCurrentItem().title);

        driver.contextGroup(GROUP_DELETE_TRACK, 1);
        driver.device.until(() -> !file.exists());

        driver.contextGroup(GROUP_DOWNLOAD_TRACK, 1);
        driver.device.pass(1000);
        assertTrue(file.exists());
        assertEquals("Song One", driver.text(R.id.track_title));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        AudioCacheService cache = driver.device.service(AudioCacheService.class);
        driver.device.server.filesBytesPerSecond = 20000;

        driver.page.onContextItemSelected(new org.robolectric.fakes.RoboMenu(driver.page).add(GROUP_DOWNLOAD_TRACK_NO_PLAY, 1, 0, ""));
        driver.contextGroup(GROUP_CANCEL_DOWNLOAD, 1);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        assertFalse(new File(cache.getFilePath(SONG)).exists());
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
