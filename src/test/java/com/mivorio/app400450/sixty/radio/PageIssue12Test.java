package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
 * The jobs of the pages of issue #12 whose path differs from page to page, each page opened from
 * the launcher with the stand-in server for its stations and the device's part from Device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PageIssue12Test {
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String SONG = "http://127.0.0.1:8765/files/song1.mp3";
    /** The context groups the pages handle but never offer. */
    private static final int GROUP_DOWNLOAD_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK_NO_PLAY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * Per page: its name, the field that switches its notification-sound entry on, and what its
     * track info shows for the file and the asset: title, artist, album and year (null where the
     * page hides the row). Pages 225492, 226629, 230848 and 232769 read no tags for files.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Shoutcastradio_1594225492_8e0aa4a52b", "notificationSoundEnabled",
                        "Song One", null, null, null, "Chime", null, null},
                {"Shoutcastradio_1594226629_1adc455081", "notificationAllowed",
                        "Song One", null, null, null, "Chime", null, null},
                {"Shoutcastradio_1594228332_ea62761dfe", "notificationEnabled",
                        "Morning Loop", "The Stand-ins", "Loopback Sessions", "2019", "Chime", "Sixty Radio", "2020"},
                {"Shoutcastradio_1594230848_688c8c8f61", "notificationEnabled",
                        "Song One", null, null, null, "Chime", null, null},
                {"Shoutcastradio_1594232769_805fd9c039", "notificationMenuEnabled",
                        "Song One", null, null, null, "Chime", null, null},
                {"Shoutcastradio_1594234192_695b8f8ff6", "notificationSoundEnabled",
                        "Morning Loop", "The Stand-ins", "Loopback Sessions", "2019", "Chime", "Sixty Radio", "2020"},
        });
    }

    private final String pageName;
    private final String notificationFlag;
    private final String fileTitle;
    private final String fileArtist;
    private final String fileAlbum;
    private final String fileYear;
    private final String assetTitle;
    private final String assetArtist;
    private final String assetYear;
    private PageDriver driver;
    private AudioService audioService;

    public PageIssue12Test(String pageName, String notificationFlag, String fileTitle, String fileArtist,
                           String fileAlbum, String fileYear, String assetTitle, String assetArtist,
                           String assetYear) {
        this.pageName = pageName;
        this.notificationFlag = notificationFlag;
        this.fileTitle = fileTitle;
        this.fileArtist = fileArtist;
        this.fileAlbum = fileAlbum;
        this.fileYear = fileYear;
        this.assetTitle = assetTitle;
        this.assetArtist = assetArtist;
        this.assetYear = assetYear;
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
    public void trackInfoOfAFileShowsItsTagsWhereThePageReadsThem() throws Exception {
        driver.contextMenu(1, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals(fileTitle, PageDriver.text(dialog, R.id.title_text));
        assertEquals(fileArtist, PageDriver.text(dialog, R.id.artist_text));
        assertEquals(fileAlbum, PageDriver.text(dialog, R.id.album_text));
        assertEquals(fileYear, PageDriver.text(dialog, R.id.year_text));
        assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        assertEquals("A tagged song to download", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsWhereThePageReadsThem() throws Exception {
        driver.contextMenu(2, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals(assetTitle, PageDriver.text(dialog, R.id.title_text));
        assertEquals(assetArtist, PageDriver.text(dialog, R.id.artist_text));
        assertEquals(assetYear, PageDriver.text(dialog, R.id.year_text));
        assertEquals("A short sound shipped with the app", PageDriver.text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLookupShowsTheStationWithoutServerStatus() throws Exception {
        driver.device.server.stop();
        driver.contextMenu(0, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals("Sixty Live", PageDriver.text(dialog, R.id.title_text));
        assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        assertEquals("The live stream of the stand-in server", PageDriver.text(dialog, R.id.description_text));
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
        // The pages ship with setting sounds switched off; their menus then offer none.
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

        driver.page.onContextItemSelected(new RoboMenu(driver.page).add(GROUP_DOWNLOAD_TRACK_NO_PLAY, 1, 0, ""));
        driver.contextGroup(GROUP_CANCEL_DOWNLOAD, 1);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        assertFalse(new File(cache.getFilePath(SONG)).exists());
    }

    @Test
    public void aPageAskedForATrackPlaysItButOneOpenedFromTheNotificationPlaysNone() throws Exception {
        driver.click(R.id.stop);
        Class<? extends Activity> pageClass = driver.page.getClass();
        Intent open = new Intent(driver.device.app, pageClass);

        driver.device.start(pageClass, new Intent(open).putExtra("fromNotification", true));
        driver.device.pass(1000);
        assertTrue(audioService.isStopped());

        driver.device.start(pageClass, open.putExtra("AutoPlayTrack", 2));
        driver.device.run();
        driver.device.pass(1000);
        assertEquals("Chime", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
    }
}
