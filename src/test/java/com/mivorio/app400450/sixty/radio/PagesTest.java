/*
 * Runs one set of user-level tests against every page in pages(), one parameter row per page, on a
 * fixed screen size. setUp opens the page from the launcher on a fresh Device and PageDriver.
 * tearDown closes them, which also clears the playlist the page's manager keeps, so nothing
 * carries from one row or test to the next. Where pages differ, the row's values serve as the
 * expected results of the shared tests. Work the page starts later is awaited through the device's
 * run, pass and until calls before anything is asserted.
 */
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
import android.view.View;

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
 * Every page's jobs, each page opened from the launcher with the stand-in server for its stations
 * and the device's part from Device. A row of the table says what its page shows or does where
 * the pages differ.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PagesTest {
    /**
     * These are the exact addresses the share and cache tests compare with, so they must match the
     * stations the page lists.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String SONG = "http://127.0.0.1:8765/files/song1.mp3";
    /** The context groups every page handles but never offers itself. */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE = 19;

    /** The title, artist, album and year a track info shows (null: the row is hidden). */
    private static final List<String> FILE_TITLE = Arrays.asList("Song One", null, null, null);
    private static final List<String> FILE_TAGS = Arrays.asList("Morning Loop", "The Stand-ins", "Loopback Sessions", "2019");
    /**
     * The file's tags, with the row title 'Song One' in place of its title tag.
     */
    private static final List<String> FILE_TAGS_UNDER_ITS_NAME = Arrays.asList("Song One", "The Stand-ins", "Loopback Sessions", "2019");
    private static final List<String> ASSET_TITLE = Arrays.asList("Chime", null, null, null);
    private static final List<String> ASSET_TAGS = Arrays.asList("Chime", "Sixty Radio", "Station Sounds", "2020");

    /**
     * What a lookup of the live stream leaves once it failed, as lookUpTheStreamAndTellWhatIsLeft
     * tells it; a toast is told as "toast: " and its text.
     */
    private static final String TITLE_ALONE = "track info: Sixty Live";
    /**
     * NOTHING also lets the lookup wait stop as soon as the progress dialog is gone, since nothing
     * else will appear.
     */
    private static final String NOTHING = "nothing";
    /**
     * Returned when the progress dialog is still up after the wait gave up.
     */
    private static final String PROGRESS_STAYS = "the progress";

    /**
     * Per page: its name; the field that switches its notification-sound entry on; what its track
     * info shows of the file and of the asset; what a failed lookup of the live stream leaves, and
     * what the next one leaves (a page that keeps the failure does not ask the stream again); and
     * what its context group 13 does to the file: cancel its running download, pin or unpin it.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Each inner array is passed to the constructor in order, and its first value names the
        // test run. Rows with inline lists are pages that add text to the title, after a blank
        // line or with a dash.
        return Arrays.asList(new Object[][]{
                {"Shoutcastradio_1594224091_a261cf6f3a", "notificationEnabled",
                        Arrays.asList("Morning Loop\n\nAmbient", "The Stand-ins", "Loopback Sessions", "2019"),
                        Arrays.asList("Chime\n\nJingle", "Sixty Radio", "Station Sounds", "2020"),
                        NOTHING, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594226135_4c88b1ee2f", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594228212_4e6d5e42fe", "notificationEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594229340_20202411ac", "notificationAllowed",
                        Arrays.asList("Song One - Morning Loop", "The Stand-ins", "Loopback Sessions", "2019"),
                        Arrays.asList("Chime - Chime", "Sixty Radio", "Station Sounds", "2020"),
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594232369_2e03101aba", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        NOTHING, NOTHING, "cancel"},
                {"Shoutcastradio_1594233637_c24ee1ad33", "notificationEnabled", FILE_TAGS, ASSET_TAGS,
                        "toast: Unable to get track info.", TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594237938_8e35b87295", "contextNotification", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594225026_353784debe", "notificationMenuEnabled", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594228276_b8e2eadf97", "canSetNotificationSound", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        "toast: Unable to get track info.", TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594229441_cc85328d38", "canSetNotification", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594232582_d3c3499c86", "notificationAllowed", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594233767_a2c05d546f", "canSetNotificationSound", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594225922_6928309611", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "pin"},
                {"Shoutcastradio_1594226880_b093661bb8", "notificationAllowed", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594228670_ce8f049245", "canSetNotificationSound", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594231653_3c7591a9a2", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "unpin"},
                {"Shoutcastradio_1594233207_3fb67bd6b1", "notificationMenuEnabled", FILE_TITLE, ASSET_TITLE,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594234352_271b5526c7", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594226030_706753c92f", "notificationAllowed", FILE_TITLE, ASSET_TITLE,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594226973_d335e792e8", "canSetNotification", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594228967_3841f72c83", "notificationEnabled", FILE_TITLE, ASSET_TITLE,
                        "track info: Sixty Live; No track info", "track info: Sixty Live; No track info", "cancel"},
                {"Shoutcastradio_1594232103_a6274a94f2", "notificationEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594233292_ea78669e7f", "notificationMenuEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        NOTHING, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594237847_a934637f87", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594226761_04589f587b", "notificationMenuEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594228573_1253380f7e", "notificationEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        NOTHING, NOTHING, "cancel"},
                {"Shoutcastradio_1594231301_e769c3ef23", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594232885_d59d8f907a", "notificationEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        "toast: Error getting the track info.", "toast: Error getting the track info.", "cancel"},
                {"Shoutcastradio_1594234275_3330790056", "notificationSoundEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594225492_8e0aa4a52b", "notificationSoundEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594226629_1adc455081", "notificationAllowed", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594228332_ea62761dfe", "notificationEnabled", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594230848_688c8c8f61", "notificationEnabled", FILE_TITLE, ASSET_TITLE,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594232769_805fd9c039", "notificationMenuEnabled", FILE_TAGS_UNDER_ITS_NAME, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
                {"Shoutcastradio_1594234192_695b8f8ff6", "notificationSoundEnabled", FILE_TAGS, ASSET_TAGS,
                        TITLE_ALONE, TITLE_ALONE, "cancel"},
        });
    }

    private final String pageName;
    private final String notificationFlag;
    private final List<String> fileInfo;
    private final List<String> assetInfo;
    private final String failedLookup;
    private final String failedLookupAskedAgain;
    private final String group13;
    /**
     * Set anew in setUp for every test and closed in tearDown.
     */
    private PageDriver driver;
    /**
     * The app's audio service, used to check the play state and the playlist without going through
     * the views.
     */
    private AudioService audioService;

    public PagesTest(String pageName, String notificationFlag, List<String> fileInfo, List<String> assetInfo,
                     String failedLookup, String failedLookupAskedAgain, String group13) {
        this.pageName = pageName;
        this.notificationFlag = notificationFlag;
        this.fileInfo = fileInfo;
        this.assetInfo = assetInfo;
        this.failedLookup = failedLookup;
        this.failedLookupAskedAgain = failedLookupAskedAgain;
        this.group13 = group13;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh Device per test, so every test starts from the launcher.
        driver = new PageDriver(new Device(), pageName);
        audioService = driver.device.service(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Without close, the manager's static playlist would survive into the next test in the
        // same process.
        driver.close();
    }

    private int visibility(int id) {
        return driver.page.findViewById(id).getVisibility();
    }

    /** Opens the track info of a row and checks what it shows: no server status for a station that is no stream. */
    private void assertTrackInfo(int position, List<String> info, String description) throws Exception {
        // Track info is picked from the context menu and then awaited, since the dialog comes only
        // after the lookup.
        driver.contextMenu(position, "Track info");
        Dialog dialog = driver.trackInfoDialog();

        assertEquals(info, Arrays.asList(PageDriver.text(dialog, R.id.title_text), PageDriver.text(dialog, R.id.artist_text),
                PageDriver.text(dialog, R.id.album_text), PageDriver.text(dialog, R.id.year_text)));
        assertNull(PageDriver.text(dialog, R.id.shoutcast_text));
        assertEquals(description, PageDriver.text(dialog, R.id.description_text));
    }

    /**
     * Asks for the live stream's track info while its server is down and tells what the page
     * leaves once the lookup ended: the track info (its title, and a status line if any), a
     * toast, nothing, or the progress if the page kept it up.
     */
    private String lookUpTheStreamAndTellWhatIsLeft(String expected) throws Exception {
        // Toasts from earlier steps are cleared, so only a toast raised by this lookup counts.
        ShadowToast.reset();
        driver.contextMenu(0, "Track info");
        try {
            // The wait ends when the progress dialog is gone and the track info or a toast shows,
            // or, if NOTHING is expected, as soon as the progress is gone.
            driver.device.until(() -> !showing(PageDriver.DIALOG_GETTING_TRACK_INFO) && (expected.equals(NOTHING)
                    || showing(PageDriver.DIALOG_TRACK_INFO) || (ShadowToast.getTextOfLatestToast() != null)));
        } catch (AssertionError timedOut) {
            // What the page left instead is told below.
        }
        // Checked in this order: a progress dialog still up wins, then the track info, then a
        // toast, and otherwise nothing.
        if (showing(PageDriver.DIALOG_GETTING_TRACK_INFO)) {
            return PROGRESS_STAYS;
        }
        if (showing(PageDriver.DIALOG_TRACK_INFO)) {
            Dialog dialog = shadowOf(driver.page).getDialogById(PageDriver.DIALOG_TRACK_INFO);
            String status = PageDriver.text(dialog, R.id.shoutcast_text);

            // A failed lookup must still keep the station's description.
            assertEquals("The live stream of the stand-in server", PageDriver.text(dialog, R.id.description_text));
            // Example: title 'Sixty Live' with the status row hidden gives 'track info: Sixty
            // Live'; with status 'No track info' it gives 'track info: Sixty Live; No track info'.
            return "track info: " + PageDriver.text(dialog, R.id.title_text) + ((status == null) ? "" : "; " + status);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        return (toast == null) ? NOTHING : "toast: " + toast;
    }

    /**
     * A dialog never created and one dismissed both count as not showing.
     */
    private boolean showing(int dialogId) {
        Dialog dialog = shadowOf(driver.page).getDialogById(dialogId);
        return (dialog != null) && dialog.isShowing();
    }

    /**
     * The first row plays on its own once the page has had time to load, and the home item leads
     * back by starting MainActivity and finishing the page.
     */
    @Test
    public void theLauncherOpensThePageWhichListsItsStationsPlaysTheFirstAndLeadsUpBack() throws Exception {
        // The playlist file's three songs and stream are listed in its place.
        assertEquals(7, driver.rowCount());
        assertEquals("Song One", driver.rowTitle(1));
        assertEquals("Chime", driver.rowTitle(2));
        assertEquals("Sixty Radio stand-in", driver.rowTitle(3));
        // One second of device time lets the first row start before its title is read.
        driver.device.pass(1000);
        assertEquals("Sixty Live", driver.text(R.id.track_title));
        assertTrue(audioService.isPlaying());
        // The playing row is the one marked activated.
        assertTrue(driver.row(0).isActivated());

        // android.R.id.home is the item id of the up button.
        shadowOf(driver.page).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(driver.device.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(driver.page.isFinishing());
    }

    @Test
    public void aTappedStationPlaysWithTitleAndTimeAndTheButtonsPauseStopAndMove() throws Exception {
        driver.row(1).performClick();
        driver.device.run();
        // Trace: 3000 ms after the tap the counter reads 0:02; after 500 ms paused and 1000 ms
        // playing it must read 0:03.
        driver.device.pass(3000);
        assertEquals("Song One", driver.text(R.id.track_title));
        assertEquals("0:02", driver.text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // click() runs the posted work, so the service sees the pause right away.
        driver.click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Paused, the time blinks.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        // Half a second later the blink has turned the time back on.
        driver.device.pass(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        driver.click(R.id.play);
        driver.device.pass(1000);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:03", driver.text(R.id.time_current));

        // next and prev move one row each way: Chime at row 2, then back to Song One at row 1.
        driver.click(R.id.next);
        driver.device.pass(1000);
        assertEquals("Chime", driver.text(R.id.track_title));
        driver.click(R.id.prev);
        driver.device.pass(1000);
        assertEquals("Song One", driver.text(R.id.track_title));

        driver.click(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));
    }

    @Test
    public void theIndicatorsCycleRepeatAndToggleShuffleAndTheMenuSetsThem() throws Exception {
        // The service's playlist is read once, so the clicks below must change this same object,
        // not replace it.
        Playlist playlist = audioService.getPlaylist();

        // Assuming the page starts with repeat off, taps go to the current-song mode, then
        // ALL_TRACKS, then OFF again, each with its toast where one is checked.
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // Shuffle toggles between SHUFFLE and SEQUENTIAL on each tap.
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        // The menu items set a mode directly rather than cycling it.
        driver.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void shareFromTheMenuSendsWhatPlays() throws Exception {
        // Waits for the first row to play, so the shared text names it and its stream address.
        driver.device.pass(1000);
        driver.menu(R.id.share);
        assertEquals("Listening to Sixty Live " + STREAM, driver.sharedText());
    }

    @Test
    public void refreshExpandsTheStationsAgainWithTheSpinnerOnTheRefreshItem() throws Exception {
        // The spinner is set as the refresh item's action view right after the click, before run()
        // lets the expansion finish, and it is removed afterwards.
        shadowOf(driver.page).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(driver.page).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);
        driver.device.run();
        assertNull(shadowOf(driver.page).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // Still seven rows, so the refresh does not add the expanded entries a second time.
        assertEquals(7, driver.rowCount());
    }

    @Test
    public void aRefreshWhileAStationPlaysKeepsItCurrentSoNextMovesOnFromIt() throws Exception {
        driver.row(1).performClick();
        driver.device.run();
        driver.device.pass(2000);
        // The refresh comes after Song One started; it must keep that song playing and current, so
        // next goes on to Chime rather than starting from the top of the list.
        driver.menu(R.id.refresh);
        driver.device.pass(1000);
        assertEquals("Song One", driver.text(R.id.track_title));

        driver.click(R.id.next);
        driver.device.pass(1000);
        assertEquals("Chime", driver.text(R.id.track_title));
    }

    @Test
    public void goToTheCurrentTrackOnlySaysThereIsNone() throws Exception {
        driver.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStatusOfItsServer() throws Exception {
        // Opening the stream and reading one byte makes this test a listener for the whole lookup,
        // so the status reports one listener.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            driver.contextMenu(0, "Track info");
            Dialog dialog = driver.trackInfoDialog();

            // The title joins the station name and the server's current song with a blank line.
            assertEquals("Sixty Live\n\n" + driver.device.server.songPlaying(), PageDriver.text(dialog, R.id.title_text));
            assertEquals("Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                    PageDriver.text(dialog, R.id.shoutcast_text));
            assertNull(PageDriver.text(dialog, R.id.artist_text));
            assertEquals("The live stream of the stand-in server", PageDriver.text(dialog, R.id.description_text));
        }
    }

    /**
     * Expected tags come from the parameter row, since pages read and join the tags differently.
     */
    @Test
    public void trackInfoOfAFileShowsWhatThePageReadsOfItsTags() throws Exception {
        assertTrackInfo(1, fileInfo, "A tagged song to download");
    }

    @Test
    public void trackInfoOfAnAssetShowsWhatThePageReadsOfItsTags() throws Exception {
        assertTrackInfo(2, assetInfo, "A short sound shipped with the app");
    }

    @Test
    public void aFailedStreamLookupAndTheNextOneEndAsThePageEndsThem() throws Exception {
        // With the server stopped, every lookup of the live stream fails.
        driver.device.server.stop();
        // The expected value is passed in too, because it steers the helper's wait.
        assertEquals(failedLookup, lookUpTheStreamAndTellWhatIsLeft(failedLookup));

        // A track-info dialog left by the first lookup is removed, so what the second lookup
        // leaves is its own.
        driver.page.removeDialog(PageDriver.DIALOG_TRACK_INFO);
        assertEquals(failedLookupAskedAgain, lookUpTheStreamAndTellWhatIsLeft(failedLookupAskedAgain));
    }

    @Test
    public void shareOfAChosenStationSendsItsTitleAndAddress() throws Exception {
        // The asset share has no address, as assets carry no shareable URI.
        driver.contextMenu(1, "Share");
        assertEquals("Listening to Song One " + SONG, driver.sharedText());
        driver.contextMenu(2, "Share");
        assertEquals("Listening to Chime", driver.sharedText());
    }

    @Test
    public void aStationBecomesTheNotificationSoundOnceStorageMayBeWritten() throws Exception {
        // The pages ship with setting sounds switched off; their menus then offer none.
        driver.row(1).performLongClick();
        // Two entries are offered while the flag is off.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        // The switch is set through reflection, under the field name from the parameter row.
        driver.field(notificationFlag, true);

        driver.contextMenu(1, "Set as notification sound");
        // Picking the entry first asks for storage write permission; the test grants it and
        // delivers the result itself, with the request code the page used.
        ShadowActivity.PermissionsRequest request = shadowOf(driver.page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(driver.device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // run() lets the sound be set before the default notification URI is checked.
        driver.device.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(driver.page, RingtoneManager.TYPE_NOTIFICATION) != null);

        driver.contextMenu(0, "Set as notification sound");
        assertEquals("A live stream cannot be the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsWithAndWithoutPlayAndDeleteGoThroughTheCache() throws Exception {
        AudioCacheService cache = driver.device.service(AudioCacheService.class);

        // Group 12 downloads row 1 into the cache while the live stream keeps playing.
        driver.contextGroup(GROUP_DOWNLOAD, 1);
        // The file's path comes from the cache itself, so the test does not depend on the cache's
        // layout.
        File file = new File(cache.getFilePath(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(file.exists());
        assertEquals("Sixty Live", audioService.getCurrentItem().title);

        driver.contextGroup(GROUP_DELETE, 1);
        // Deleting finishes later, so the test waits for the file to be gone.
        driver.device.until(() -> !file.exists());

        // Group 11 downloads the song again and plays it.
        driver.contextGroup(GROUP_DOWNLOAD_AND_PLAY, 1);
        driver.device.pass(1000);
        assertTrue(file.exists());
        assertEquals("Song One", driver.text(R.id.track_title));
    }

    @Test
    public void contextGroup13CancelsARunningDownloadOrPinsOrUnpinsTheFile() throws Exception {
        AudioCacheService cache = driver.device.service(AudioCacheService.class);

        // For cancel, the server sends files slowly enough that the download is still running when
        // the cancel comes; a fast download could end first and leave nothing to cancel.
        if (group13.equals("cancel")) {
            // The cancel reaches the cache right after the download, while the slowed server still sends the file.
            driver.device.server.filesBytesPerSecond = 20000;
            // The download is picked without run(), so the cancel reaches the cache before the
            // download's posted work finishes.
            driver.page.onContextItemSelected(new RoboMenu(driver.page).add(GROUP_DOWNLOAD, 1, 0, ""));
            driver.contextGroup(GROUP_CANCEL_DOWNLOAD, 1);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
            assertFalse(new File(cache.getFilePath(SONG)).exists());
        } else {
            // Other pages toggle pinning of the downloaded file: it is pinned afterwards for 'pin'
            // and not pinned for 'unpin'.
            driver.contextGroup(GROUP_DOWNLOAD, 1);
            driver.contextGroup(GROUP_CANCEL_DOWNLOAD, 1);
            assertEquals(group13.equals("pin"), cache.getItem(SONG).pinned);
        }
    }

    @Test
    public void aPageAskedForATrackPlaysItButOneOpenedFromTheNotificationPlaysNone() throws Exception {
        // Stopping first means any playback afterwards comes from the new start.
        driver.click(R.id.stop);
        Intent open = new Intent(driver.device.app, driver.page.getClass());

        // The fromNotification extra goes on a copy, so the later AutoPlayTrack intent does not
        // carry it; with the extra, nothing plays.
        driver.device.start(driver.page.getClass(), new Intent(open).putExtra("fromNotification", true));
        driver.device.pass(1000);
        assertTrue(audioService.isStopped());

        // AutoPlayTrack 2 names row 2, Chime, which then plays.
        driver.device.start(driver.page.getClass(), open.putExtra("AutoPlayTrack", 2));
        driver.device.run();
        driver.device.pass(1000);
        assertEquals("Chime", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
    }
}
