/*
 * Specializes AudioService for short soundboard clips. It supplies the action strings, service
 * type 1 and notification id 2 that the base class asks for. onStartCommand maps each incoming
 * intent action to a base-class operation. The stream and queue hooks are left empty. When a
 * player finishes preparing, onPrepared marks the state as Playing, updates the notification text
 * and starts the player. play first rewinds a clip that is already playing.
 */
package com.mivorio.dev459376.app636508;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction() {
      return "com.mivorio.dev459376.app636508.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
      return "com.mivorio.dev459376.app636508.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
      return  "com.mivorio.dev459376.app636508.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
      return "com.mivorio.dev459376.app636508.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
      return  "com.mivorio.dev459376.app636508.soundboard.action.REWIND";
    }

    @Override
    final int getServiceType() { return 1; }

    @Override
    final int getNotificationId() { return 2; }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when it is not already held and a helper exists. The state
        // changes only if the request succeeds, so a refusal leaves audioFocus as it was.
        if (audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = FocusState.Focused;   
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing, and the method still returns
        // normally.
        if (intent != null) {
            String action = intent.getAction();
            // Action strings are compared with the constant on the left, so a null action never
            // throws.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev459376.app636508.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev459376.app636508.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev459376.app636508.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPausePlayback() {
        // not used for soundboard
    }

    @Override
    protected final void onStopPlayback() {
        // not used for soundboard
    }

    @Override
    protected final void onStartPlayback() {
        // not used for soundboard
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // start playback once prepared
        setState(PlaybackState.Playing);
        // The notification shows the title followed by the localized playing text in parentheses.
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    final void play(Intent intent) {
        // When a clip is already playing and the player can seek, playback returns to position 0
        // before the base play runs.
        if (playbackState == PlaybackState.Playing && player != null) {
              if ( player.supports(AudioPlayer.Feature.SEEK_TO)) player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void saveStreamInfo(String url, long length) {
        // not used for soundboard
    }

    @Override
    protected final void onStreamUrl(String url) {
        // not used for soundboard
    }

    @Override
    protected final void onPrepareNext() {
        // not used for soundboard
    }
}
