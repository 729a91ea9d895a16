/*
 * Checks how the soundboard service reacts to play and stop commands, to headphones being
 * unplugged, to the same sound played twice and to a transient loss of audio focus. Each test
 * builds a fresh service holding AudioServiceTest's "sounds" playlist. Commands go through
 * onStartCommand, and AudioServiceTest.idle advances the simulation before the playback state is
 * read.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.mivorio.app400450.sixty.radio.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private SoundboardService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.givenStations("sounds"));
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // Stop passes -1 because it names no track.
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        service.onStartCommand(intent, 0, 1);
        AudioServiceTest.idle(200);
    }

    private void unplugHeadphones() {
        // Android sends this broadcast when audio is about to move from headphones to the speaker;
        // the service must be registered for it to react.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle(10);
    }

    @Test
    public void unpluggingHeadphonesPausesPlayback() {
        send(service.getPlayAction(), 1);
        unplugHeadphones();

        assertEquals(PlaybackState.Paused, service.getState());
    }

    @Test
    public void unpluggingHeadphonesLeavesStoppedPlaybackStopped() {
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        unplugHeadphones();

        // A stopped service stays Stopped rather than moving to Paused.
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aSoundRestartsWhenPlayedAgainAndStopsWhenItEnds() {
        send(service.getPlayAction(), 1);
        AudioServiceTest.idle(5000);
        send(service.getPlayAction(), 1);
        // Played again after about five seconds, the sound starts over. The position is 200 ± 100
        // ms, matching the idle(200) inside send, not roughly 5200.
        assertEquals(200, shadowOf(service.player.mediaPlayer).getCurrentPositionRaw(), 100);

        AudioServiceTest.idle(60000);
        // After a further minute the sound has finished, and the service ends Stopped, not Paused.
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aLossOfFocusThatAllowsDuckingPauses() {
        send(service.getPlayAction(), 1);
        // This loss would allow lowering the volume, yet the service pauses.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);

        assertEquals(PlaybackState.Paused, service.getState());
    }
}
