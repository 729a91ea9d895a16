package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the pages of issue #9 whose path differs from page to page, each page opened from
 * the launcher with the stand-in server for its stations and the device's part from Device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PageIssue9Test {
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String SONG = "http://127.0.0.1:8765/files/song1.mp3";
    /** The context groups every page of the issue handles but never offers itself. */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE = 19;

    /**
     * The page; the field that switches its notification-sound entry on; whether a failed lookup
     * of the live stream opens the track info (or only closes the progress); the status line it
     * then shows.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Shoutcastradio_1594226030_706753c92f", "notificationAllowed", true, null},
                {"Shoutcastradio_1594226973_d335e792e8", "canSetNotification", true, null},
                {"Shoutcastradio_1594228967_3841f72c83", "notificationEnabled", true, "No track info"},
                {"Shoutcastradio_1594232103_a6274a94f2", "notificationEnabled", true, null},
                {"Shoutcastradio_1594233292_ea78669e7f", "notificationMenuEnabled", false, null},
                {"Shoutcastradio_1594237847_a934637f87", "notificationAllowed", true, null},
        });
    }

    private final String pageName;
    private final String notificationField;
    private final boolean failureShowsInfo;
    private final String failureStatus;
    private PageDriver driver;
    private AudioService audioService;

    public PageIssue9Test(String pageName, String notificationField, boolean failureShowsInfo, String failureStatus) {
        this.pageName = pageName;
        this.notificationField = notificationField;
        this.failureShowsInfo = failureShowsInfo;
        this.failureStatus = failureStatus;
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
    public void trackInfoOfAFileShowsItsTitleAndDescriptionAndNoTags() throws Exception {
        driver.contextMenu(1, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        // These pages show a file's info through their stream formatter, which leaves out tags.
        assertEquals("Song One", PageDriver.text(dialog, R.id.title_text));
        assertNull(PageDriver.text(dialog, R.id.artist_text));
        assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        assertEquals("A tagged song to download", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        driver.contextMenu(2, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals("Chime", PageDriver.text(dialog, R.id.title_text));
        assertNull(PageDriver.text(dialog, R.id.year_text));
        assertEquals("A short sound shipped with the app", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLookupClosesTheProgress() throws Exception {
        driver.device.server.stop();
        driver.contextMenu(0, "Track info");
        driver.device.until(() -> shadowOf(driver.page).getDialogById(PageDriver.DIALOG_GETTING_TRACK_INFO) == null);

        Dialog dialog = shadowOf(driver.page).getDialogById(PageDriver.DIALOG_TRACK_INFO);
        assertEquals(failureShowsInfo, (dialog != null) && dialog.isShowing());
        if (failureShowsInfo) {
            assertEquals("Sixty Live", PageDriver.text(dialog, R.id.title_text));
            assertEquals(failureStatus, PageDriver.text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void shareSendsTheChosenStation() throws Exception {
        driver.contextMenu(1, "Share");
        assertEquals("Listening to Song One " + SONG, driver.sharedText());
        driver.contextMenu(2, "Share");
        assertEquals("Listening to Chime", driver.sharedText());
    }

    @Test
    public void aStationBecomesTheNotificationSoundOnceStorageMayBeWritten() throws Exception {
        // The page ships with setting sounds switched off; its menu then offers none.
        driver.row(1).performLongClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        driver.field(notificationField, true);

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

        driver.contextGroup(GROUP_DOWNLOAD, 1);
        File file = new File(cache.getFilePath(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(file.exists());
        assertEquals("Sixty Live", audioService.getCurrentItem().title);

        driver.contextGroup(GROUP_DELETE, 1);
        driver.device.until(() -> !file.exists());

        driver.contextGroup(GROUP_DOWNLOAD_AND_PLAY, 1);
        driver.device.pass(1000);
        assertTrue(file.exists());
        assertEquals("Song One", driver.text(R.id.track_title));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        AudioCacheService cache = driver.device.service(AudioCacheService.class);
        driver.device.server.filesBytesPerSecond = 5000;

        driver.page.onContextItemSelected(new RoboMenu(driver.page).add(GROUP_DOWNLOAD, 1, 0, ""));
        driver.contextGroup(GROUP_CANCEL_DOWNLOAD, 1);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        assertFalse(new File(cache.getFilePath(SONG)).exists());
    }

    @Test
    public void aPageAskedForATrackPlaysItButOneOpenedFromTheNotificationPlaysNone() throws Exception {
        driver.click(R.id.stop);
        Intent open = new Intent(driver.device.app, driver.page.getClass());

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
