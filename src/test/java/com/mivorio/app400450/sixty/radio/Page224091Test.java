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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

    private Device device;
    private Shoutcastradio_1594224091_a261cf6f3a page;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        page = (Shoutcastradio_1594224091_a261cf6f3a) device.openPage(device.openLauncher(), 0);
        audioService = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        device.close();
        // The manager keeps the page's playlist for the process; other tests start without one.
        Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.setCurrentPlaylist(null);
    }

    private View row(int position) {
        return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        device.run();
    }

    /** Long-presses a row and picks an entry of its context menu, as a user does. */
    private void contextMenu(int position, String entry) throws Exception {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                device.run();
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** A context menu entry the page handles but never offers itself. */
    private void contextGroup(int group, int position) throws Exception {
        page.onContextItemSelected(new RoboMenu(page).add(group, position, 0, ""));
        device.run();
    }

    /** The track-info dialog, once the lookup the page started has ended. */
    private Dialog trackInfoDialog() throws Exception {
        device.until(() -> page.showingTrackInfo);
        return shadowOf(page).getDialogById(Shoutcastradio_1594224091_a261cf6f3a.DIALOG_TRACK_INFO);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private String sharedText() {
        Intent send = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theLauncherOpensThePageWhichListsItsStationsPlaysTheFirstAndLeadsUpBack() throws Exception {
        // The playlist file's three songs and stream are listed in its place.
        assertEquals(7, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Song One", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Chime", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Sixty Radio stand-in", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        device.pass(1000);
        assertEquals("Sixty Live", text(R.id.track_title));
        assertTrue(audioService.isPlaying());
        assertTrue(row(0).isActivated());

        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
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
    public void aTappedStationPlaysWithTitleAndTimeAndTheButtonsPauseStopAndMove() throws Exception {
        row(1).performClick();
        device.run();
        device.pass(3000);
        assertEquals("Song One", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // Paused, the time blinks.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());
        device.pass(500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        device.pass(1000);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.next);
        device.pass(1000);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.prev);
        device.pass(1000);
        assertEquals("Song One", text(R.id.track_title));

        click(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theIndicatorsCycleRepeatAndToggleShuffleAndTheMenuSetsThem() throws Exception {
        Playlist playlist = audioService.getPlaylist();

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", page.getSharedPreferences("com.mivorio.app400450.sixty.radio.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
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
    public void shareSendsWhatPlaysOrTheChosenStation() throws Exception {
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Sixty Live " + STREAM, sharedText());

        contextMenu(1, "Share");
        assertEquals("Listening to Song One " + SONG, sharedText());
        contextMenu(2, "Share");
        assertEquals("Listening to Chime", sharedText());
    }

    @Test
    public void aStationBecomesTheNotificationSoundOnceStorageMayBeWritten() throws Exception {
        // The page ships with setting sounds switched off; its menu then offers none.
        row(1).performLongClick();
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

    @Test
    public void refreshExpandsTheStationsAgainWithTheSpinnerOnTheRefreshItem() throws Exception {
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);
        device.run();
        assertNull(shadowOf(page).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Shoutcastradio_1594224091_a261cf6f3a_PlaylistManager.getStatus(page));
        assertEquals(7, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToTheCurrentTrackOnlySaysThereIsNone() throws Exception {
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
