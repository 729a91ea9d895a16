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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The pages of issue #10, each opened from the launcher, with the jobs whose path differs from
 * page to page: track info, sharing a chosen station, a station as notification sound, downloads,
 * and launches asking for a track or coming from the notification.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PageIssue10Test {
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String SONG = "http://127.0.0.1:8765/files/song1.mp3";
    /** Context menu groups the pages handle but never offer. */
    private static final int GROUP_DOWNLOAD_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK_NO_PLAY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * Per page: its name; the field that switches its notification-sound entry on; the title its
     * track info gives the song file and the chime asset; whether it shows their artist, album
     * and year; and what a failed stream lookup shows: the info dialog with the station's title,
     * or else no dialog and this toast (null: none).
     */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Shoutcastradio_1594226135_4c88b1ee2f", "notificationAllowed", "Song One", "Chime", false, true, null},
                {"Shoutcastradio_1594228212_4e6d5e42fe", "notificationEnabled", "Song One", "Chime", false, true, null},
                {"Shoutcastradio_1594229340_20202411ac", "notificationAllowed", "Song One - Morning Loop", "Chime - Chime", true, true, null},
                {"Shoutcastradio_1594232369_2e03101aba", "notificationAllowed", "Song One", "Chime", false, false, null},
                {"Shoutcastradio_1594233637_c24ee1ad33", "notificationEnabled", "Morning Loop", "Chime", true, false, "Unable to get track info."},
                {"Shoutcastradio_1594237938_8e35b87295", "contextNotification", "Song One", "Chime", false, true, null},
        });
    }

    private final String pageName;
    private final String notificationFlag;
    private final String fileTitle;
    private final String assetTitle;
    private final boolean showsTags;
    private final boolean failureShowsDialog;
    private final String failureToast;
    private PageDriver driver;
    private AudioService audioService;

    public PageIssue10Test(String pageName, String notificationFlag, String fileTitle, String assetTitle,
                           boolean showsTags, boolean failureShowsDialog, String failureToast) {
        this.pageName = pageName;
        this.notificationFlag = notificationFlag;
        this.fileTitle = fileTitle;
        this.assetTitle = assetTitle;
        this.showsTags = showsTags;
        this.failureShowsDialog = failureShowsDialog;
        this.failureToast = failureToast;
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

    private String tag(String value) {
        return showsTags ? value : null;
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
    public void trackInfoOfAFileShowsWhatThePageTakesOfItsTags() throws Exception {
        driver.contextMenu(1, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals(fileTitle, PageDriver.text(dialog, R.id.title_text));
        assertEquals(tag("The Stand-ins"), PageDriver.text(dialog, R.id.artist_text));
        assertEquals(tag("Loopback Sessions"), PageDriver.text(dialog, R.id.album_text));
        assertEquals(tag("2019"), PageDriver.text(dialog, R.id.year_text));
        assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        assertEquals("A tagged song to download", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsWhatThePageTakesOfItsTags() throws Exception {
        driver.contextMenu(2, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals(assetTitle, PageDriver.text(dialog, R.id.title_text));
        assertEquals(tag("Sixty Radio"), PageDriver.text(dialog, R.id.artist_text));
        assertEquals(tag("2020"), PageDriver.text(dialog, R.id.year_text));
        assertEquals("A short sound shipped with the app", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLookupClosesTheProgress() throws Exception {
        driver.device.server.stop();
        driver.contextMenu(0, "Track info");

        if (failureShowsDialog) {
            Dialog dialog = driver.trackInfoDialog();
            assertEquals("Sixty Live", PageDriver.text(dialog, R.id.title_text));
            assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        } else {
            driver.device.until(() -> shadowOf(driver.page).getDialogById(PageDriver.DIALOG_GETTING_TRACK_INFO) == null);
            assertNull(shadowOf(driver.page).getDialogById(PageDriver.DIALOG_TRACK_INFO));
            assertEquals(failureToast, ShadowToast.getTextOfLatestToast());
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
        // The pages ship with setting sounds switched off; their menu then offers none.
        driver.row(1).performLongClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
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
