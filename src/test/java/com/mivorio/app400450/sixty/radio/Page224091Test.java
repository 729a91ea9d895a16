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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

/**
 * Page Shoutcastradio_1594224091_a261cf6f3a, opened from the launcher, with the stand-in server
 * for its stations and the device's part from Device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Page224091Test {
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String SONG = "http://127.0.0.1:8765/files/song1.mp3";

    private PageDriver driver;
    private Device device;
    private Shoutcastradio_1594224091_a261cf6f3a page;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        driver = new PageDriver(new Device(), "Shoutcastradio_1594224091_a261cf6f3a");
        device = driver.device;
        page = (Shoutcastradio_1594224091_a261cf6f3a) driver.page;
        audioService = device.service(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    private String text(int id) {
        return driver.text(id);
    }

    private void click(int id) throws Exception {
        driver.click(id);
    }

    private void contextMenu(int position, String entry) throws Exception {
        driver.contextMenu(position, entry);
    }

    private void contextGroup(int group, int position) throws Exception {
        driver.contextGroup(group, position);
    }

    private Dialog trackInfoDialog() throws Exception {
        return driver.trackInfoDialog();
    }

    private static String text(Dialog dialog, int id) {
        return PageDriver.text(dialog, id);
    }

    @Test
    public void aPageAskedForATrackPlaysItFromTheSavedListButOneOpenedFromTheNotificationPlaysNone() throws Exception {
        click(R.id.stop);
        Intent open = new Intent(device.app, Shoutcastradio_1594224091_a261cf6f3a.class);

        device.start(Shoutcastradio_1594224091_a261cf6f3a.class, new Intent(open).putExtra("fromNotification", true));
        device.pass(1000);
        assertTrue(audioService.isStopped());

        device.start(Shoutcastradio_1594224091_a261cf6f3a.class, open.putExtra("AutoPlayTrack", 2));
        device.run();
        device.pass(1000);
        assertEquals("Chime", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStatusOfItsServer() throws Exception {
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            contextMenu(0, "Track info");
            Dialog dialog = trackInfoDialog();

            assertEquals("Sixty Live\n\n" + device.server.songPlaying(), text(dialog, R.id.title_text));
            assertEquals("Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertNull(text(dialog, R.id.artist_text));
            assertEquals("The live stream of the stand-in server", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        contextMenu(1, "Track info");
        Dialog dialog = trackInfoDialog();

        assertEquals("Morning Loop\n\nAmbient", text(dialog, R.id.title_text));
        assertEquals("The Stand-ins", text(dialog, R.id.artist_text));
        assertEquals("Loopback Sessions", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A tagged song to download", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        contextMenu(2, "Track info");
        Dialog dialog = trackInfoDialog();

        assertEquals("Chime\n\nJingle", text(dialog, R.id.title_text));
        assertEquals("Sixty Radio", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
    }

    @Test
    public void aFailedLookupClosesTheProgressAndTheStreamIsNotAskedAgain() throws Exception {
        device.server.stop();
        contextMenu(0, "Track info");
        device.until(() -> shadowOf(page).getDialogById(Shoutcastradio_1594224091_a261cf6f3a.DIALOG_GETTING_TRACK_INFO) == null);
        assertFalse(page.showingTrackInfo);

        contextMenu(0, "Track info");
        Dialog dialog = trackInfoDialog();
        assertEquals("Sixty Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void shareSendsTheChosenStation() throws Exception {
        contextMenu(1, "Share");
        assertEquals("Listening to Song One " + SONG, driver.sharedText());
        contextMenu(2, "Share");
        assertEquals("Listening to Chime", driver.sharedText());
    }

    @Test
    public void aStationBecomesTheNotificationSoundOnceStorageMayBeWritten() throws Exception {
        // The page ships with setting sounds switched off; its menu then offers none.
        driver.row(1).performLongClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        Field notificationEnabled = page.getClass().getDeclaredField("notificationEnabled");
        notificationEnabled.setAccessible(true);
        notificationEnabled.set(page, true);

        contextMenu(1, "Set as notification sound");
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        device.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_NOTIFICATION) != null);

        contextMenu(0, "Set as notification sound");
        assertEquals("A live stream cannot be the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsWithAndWithoutPlayAndDeleteGoThroughTheCache() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);

        contextGroup(Shoutcastradio_1594224091_a261cf6f3a.GROUP_DOWNLOAD_TRACK_NO_PLAY, 1);
        File file = new File(cache.getFilePath(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(file.exists());
        assertEquals("Sixty Live", audioService.getCurrentItem().title);

        contextGroup(Shoutcastradio_1594224091_a261cf6f3a.GROUP_DELETE_TRACK, 1);
        device.until(() -> !file.exists());

        contextGroup(Shoutcastradio_1594224091_a261cf6f3a.GROUP_DOWNLOAD_TRACK, 1);
        device.pass(1000);
        assertTrue(file.exists());
        assertEquals("Song One", text(R.id.track_title));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        device.server.filesBytesPerSecond = 20000;

        page.onContextItemSelected(new RoboMenu(page).add(Shoutcastradio_1594224091_a261cf6f3a.GROUP_DOWNLOAD_TRACK_NO_PLAY, 1, 0, ""));
        contextGroup(Shoutcastradio_1594224091_a261cf6f3a.GROUP_CANCEL_DOWNLOAD, 1);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        assertFalse(new File(cache.getFilePath(SONG)).exists());
    }

}
