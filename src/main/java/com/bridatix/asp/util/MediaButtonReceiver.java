/*
 * Reacts to media button broadcasts by reading the attached KeyEvent and driving the AudioPlayer
 * fetched from ServiceLocator. The headset hook toggles playback on key release, while next,
 * previous and the play, pause and play-pause keys act on key press; all three play keys toggle
 * based on isPlaying. Once an intent passes the action and key event checks, the broadcast is
 * aborted, and any exception along the way is swallowed.
 */
package com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.bridatix.asp.ServiceLocator;

/**
 * Handles media button broadcasts (headset hook, play, pause, next and previous)
 * and forwards them to the local audio player.
 */

public class MediaButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "mfl_" + MediaButtonReceiver.class.getSimpleName();

    private KeyEvent keyEvent;

    private final int nextKeyCode = android.view.KeyEvent.KEYCODE_MEDIA_NEXT;

    private final int previousKeyCode = android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS;

    private final int playKeyCode = android.view.KeyEvent.KEYCODE_MEDIA_PLAY;

    private final int pauseKeyCode = android.view.KeyEvent.KEYCODE_MEDIA_PAUSE;

    /**
     * Looked up once when the receiver instance is created, not on each broadcast.
     */
    private final AudioPlayer player = ServiceLocator.get(AudioPlayer.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Other actions and intents without a key event leave the broadcast untouched.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || keyEvent == null) {
            return;
        }

        try {
            int keyCode = 0;

            int keyAction = keyEvent.getAction();
            keyCode = keyEvent.getKeyCode();
            // Acting only on release gives one toggle per press of the headset hook instead of
            // two.
            if (keyAction == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    case android.view.KeyEvent.KEYCODE_MEDIA_NEXT:
                        player.playNext(true);
                        break;
                    case android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        player.playPrevious();
                        break;
                    case android.view.KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case android.view.KeyEvent.KEYCODE_MEDIA_PLAY:
                    case android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.play();
                        }
                        break;
                    default:
                        // other key codes are ignored
                        break;
                }
            }
            // Keeps lower-priority receivers from also handling this button when the broadcast is
            // ordered; reached even for ignored key codes.
            abortBroadcast();
        } catch (Exception e) {
            // errors are ignored
        }
    }

}
