package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The jobs whose path is the same on every page, each page opened from the launcher with the
 * stand-in server for its stations and the device's part from Device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PagesTest {
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Shoutcastradio_1594224091_a261cf6f3a"},
                // Pages of issue #10
                {"Shoutcastradio_1594226135_4c88b1ee2f"},
                {"Shoutcastradio_1594228212_4e6d5e42fe"},
                {"Shoutcastradio_1594229340_20202411ac"},
                {"Shoutcastradio_1594232369_2e03101aba"},
                {"Shoutcastradio_1594233637_c24ee1ad33"},
                {"Shoutcastradio_1594237938_8e35b87295"},
                // Pages of issue #11
                {"Shoutcastradio_1594225026_353784debe"},
                {"Shoutcastradio_1594228276_b8e2eadf97"},
                {"Shoutcastradio_1594229441_cc85328d38"},
                {"Shoutcastradio_1594232582_d3c3499c86"},
                {"Shoutcastradio_1594233767_a2c05d546f"},
                // Pages of issue #14
                {"Shoutcastradio_1594225922_6928309611"},
                {"Shoutcastradio_1594226880_b093661bb8"},
                {"Shoutcastradio_1594228670_ce8f049245"},
                {"Shoutcastradio_1594231653_3c7591a9a2"},
                {"Shoutcastradio_1594233207_3fb67bd6b1"},
                {"Shoutcastradio_1594234352_271b5526c7"},
                // Pages of issue #9
                {"Shoutcastradio_1594226030_706753c92f"},
                {"Shoutcastradio_1594226973_d335e792e8"},
                {"Shoutcastradio_1594228967_3841f72c83"},
                {"Shoutcastradio_1594232103_a6274a94f2"},
                {"Shoutcastradio_1594233292_ea78669e7f"},
                {"Shoutcastradio_1594237847_a934637f87"},
                // Pages of issue #13
                {"Shoutcastradio_1594226761_04589f587b"},
                {"Shoutcastradio_1594228573_1253380f7e"},
                {"Shoutcastradio_1594231301_e769c3ef23"},
                {"Shoutcastradio_1594232885_d59d8f907a"},
                {"Shoutcastradio_1594234275_3330790056"},
                // Pages of issue #12
                {"Shoutcastradio_1594225492_8e0aa4a52b"},
                {"Shoutcastradio_1594226629_1adc455081"},
                {"Shoutcastradio_1594228332_ea62761dfe"},
                {"Shoutcastradio_1594230848_688c8c8f61"},
                {"Shoutcastradio_1594232769_805fd9c039"},
                {"Shoutcastradio_1594234192_695b8f8ff6"},
        });
    }

    private final String pageName;
    private PageDriver driver;
    private AudioService audioService;

    public PagesTest(String pageName) {
        this.pageName = pageName;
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

    private int visibility(int id) {
        return driver.page.findViewById(id).getVisibility();
    }

    @Test
    public void theLauncherOpensThePageWhichListsItsStationsPlaysTheFirstAndLeadsUpBack() throws Exception {
        // The playlist file's three songs and stream are listed in its place.
        assertEquals(7, driver.rowCount());
        assertEquals("Song One", driver.rowTitle(1));
        assertEquals("Chime", driver.rowTitle(2));
        assertEquals("Sixty Radio stand-in", driver.rowTitle(3));
        driver.device.pass(1000);
        assertEquals("Sixty Live", driver.text(R.id.track_title));
        assertTrue(audioService.isPlaying());
        assertTrue(driver.row(0).isActivated());

        shadowOf(driver.page).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(driver.device.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(driver.page.isFinishing());
    }

    @Test
    public void aTappedStationPlaysWithTitleAndTimeAndTheButtonsPauseStopAndMove() throws Exception {
        driver.row(1).performClick();
        driver.device.run();
        driver.device.pass(3000);
        assertEquals("Song One", driver.text(R.id.track_title));
        assertEquals("0:02", driver.text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        driver.click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Paused, the time blinks.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        driver.device.pass(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        driver.click(R.id.play);
        driver.device.pass(1000);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:03", driver.text(R.id.time_current));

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
        Playlist playlist = audioService.getPlaylist();

        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        driver.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void shareFromTheMenuSendsWhatPlays() throws Exception {
        driver.device.pass(1000);
        driver.menu(R.id.share);
        assertEquals("Listening to Sixty Live " + STREAM, driver.sharedText());
    }

    @Test
    public void refreshExpandsTheStationsAgainWithTheSpinnerOnTheRefreshItem() throws Exception {
        shadowOf(driver.page).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(driver.page).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);
        driver.device.run();
        assertNull(shadowOf(driver.page).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(7, driver.rowCount());
    }

    @Test
    public void goToTheCurrentTrackOnlySaysThereIsNone() throws Exception {
        driver.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
