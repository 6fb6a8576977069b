package com.samsung.allshare.presenter.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.samsung.allshare.presenter.LogTags;

/**
 * Plays the audio file of an audio slide, from a given offset.
 */
public class AudioPlayer {
    private static final String TAG = LogTags.tagFor(AudioPlayer.class);
    private MediaPlayer player;

    public AudioPlayer(Context context) {
    }

    /** Prepares the file; false when it cannot be played. */
    public boolean load(String path) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(path);
            mp.prepare();
        } catch (Exception e) {
            Log.w(TAG, "load() => cannot play " + path + ": " + e);
            mp.release();
            return false;
        }
        this.player = mp;
        return true;
    }

    /** Starts the loaded file at offset milliseconds (past the end: at its start). */
    public void start(int offset) {
        if (this.player != null) {
            this.player.seekTo(offset < this.player.getDuration() ? Math.max(offset, 0) : 0);
            this.player.start();
        }
    }

    public void stop() {
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
    }

    public void release() {
        stop();
    }
}
