/*
 * An AudioService subclass for the soundboard. It maps soundboard action strings in onStartCommand
 * to the base playback methods and handles audio focus through the inherited helper. Below API 26
 * it uses the stream call; on 26 and above it uses a single cached AudioFocusRequest. A receiver
 * on the application context turns AUDIO_BECOMING_NOISY into a pause. Most playback hooks are left
 * empty here.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;
    /**
     * Calls onStartCommand directly on the receiver's thread with a PAUSE intent instead of
     * starting the service, so the intent's target class plays no part.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                final Intent pauseIntent = new Intent("com.mivorio.app400450.sixty.radio.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.app400450.sixty.radio.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.app400450.sixty.radio.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.app400450.sixty.radio.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.app400450.sixty.radio.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.app400450.sixty.radio.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.app400450.sixty.radio.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
       // Both branches change focusState only when the state was not already FOCUSED and the
       // request succeeds, so repeated calls while focused do nothing.
       if (Build.VERSION.SDK_INT < 26) {
            if (this.focusState != FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestStreamFocus(3)) {
                this.focusState = FocusState.FOCUSED;
            }
        }
        else if (this.focusState != FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(createAudioFocusRequest())) {
            this.focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        // Built once and cached, because abandonAudioFocusRequest must receive the same request
        // object that was used to gain focus.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(3)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        }

        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // Mirrors requestAudioFocus: the state drops to NO_FOCUS only when the service held focus
        // and the abandon call succeeded.
        if (Build.VERSION.SDK_INT < 26) {
            if (this.focusState == FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
                this.focusState = FocusState.NO_FOCUS;
            }
        } else if (this.focusState == FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocusRequest(createAudioFocusRequest())) {
            this.focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final void handlePlay(Intent intent) {
        // A play request while already playing first seeks to 0 if the player supports it, so the
        // base play handling starts from the beginning.
        if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.supports(PlayerCommands.CommandType.SEEK_TO)) {
            this.player.seekTo(0);
        }

        super.handlePlay(intent);
    }

    /**
     * This hook and the pause, stop, skip, rewind and progress hooks below do nothing for the
     * soundboard.
     */
    @Override
    protected final void onTrackChanged(String label) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    @Override
    protected final void onProgress(String playlistId, long progress) {
    }

    public void onCreate() {
        super.onCreate();
        try {
            // Any exception from registering is swallowed, which leaves the service running
            // without the noisy-output pause.
            this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Each bind returns a new binder wrapping this service.
     */
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering throws if the receiver was never registered; that exception is
            // swallowed here.
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Marks the state Playing and shows the now-playing text followed by the playing label before
     * starting playback.
     */
    public void onPrepared(final MediaPlayer mediaPlayer) {
        this.setPlaybackState(PlaybackState.Playing);
        this.updateNotification(this.getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayback();
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.app400450.sixty.radio.soundboard.action.PLAY".equals(action)) {
                this.handlePlay(intent);
            }
            else if ("com.mivorio.app400450.sixty.radio.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            }
            else if ("com.mivorio.app400450.sixty.radio.soundboard.action.SKIP".equals(action)) {
                this.skip();
            }
            else if ("com.mivorio.app400450.sixty.radio.soundboard.action.STOP".equals(action)) {
                this.stopPlayback();
            }
            else if ("com.mivorio.app400450.sixty.radio.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            }
            else if ("com.mivorio.app400450.sixty.radio.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            }
            else if ("com.mivorio.app400450.sixty.radio.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            }
            else if ("com.mivorio.app400450.sixty.radio.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }
        // Service.START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it. Unknown actions are ignored.
        return 2;
    }
}
