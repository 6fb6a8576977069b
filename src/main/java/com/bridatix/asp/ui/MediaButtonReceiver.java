/*
 * Turns media button broadcasts into calls on the AudioPlayer taken from ServiceLocator. The
 * headset hook toggles pause and resume on key release, while next, previous, play, pause and
 * play-pause act on key press. After each key event that passes the checks it calls
 * abortBroadcast, and any exception thrown while handling is logged rather than rethrown.
 */
package com.bridatix.asp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.util.AudioPlayer;
import com.sec.pcw.util.Log;

public class MediaButtonReceiver extends BroadcastReceiver {
    private final static String TAG = "mfl_MediaButtonReceiver";
    private KeyEvent event;
    /**
     * Resolved once, when the receiver object is created, not on each broadcast.
     */
    private final AudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);

    /**
     * Handles media button events to control audio playback.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Broadcasts with another action, or without a key event extra, return before
        // abortBroadcast.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        if (event == null) {
            return;
        }

        try {
            int action = event.getAction();
            int keycode = event.getKeyCode();

            /*
             * The headset hook button toggles between pause and resume.
             */
            if (action == KeyEvent.ACTION_UP && keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                if (audioplayer.isPlaying()) {
                    audioplayer.pause();
                } else {
                    audioplayer.resume();
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        audioplayer.playNext(true);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        audioplayer.playPrevious(true, false);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!audioplayer.isPlaying()) {
                            audioplayer.resume();
                        }
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (audioplayer.isPlaying()) {
                            audioplayer.pause();
                        }
                        break;

                    // PLAY_PAUSE toggles on the current playing state; PLAY and PAUSE force the
                    // state they name.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (audioplayer.isPlaying()) {
                            audioplayer.pause();
                        } else {
                            audioplayer.resume();
                        }
                        break;

                    default:
                        Log.d(TAG, "BLUETOOTHReceiver - Invaild keycode : " + event.getKeyCode());
                        break;
                }
            }
            // Reached for every key event that passes the checks above, including unknown keycodes
            // and the ACTION_UP events of keys other than the headset hook, which do nothing else.
            abortBroadcast();
        } catch (Exception e) {
            Log.e(TAG, "Exception occur", e);
        }
    }

}
