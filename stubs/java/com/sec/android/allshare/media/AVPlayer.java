// Stand-in for the DLNA framework's audio/video renderer (com.sec.android.allshare.media.AVPlayer); outside SDK.
// A plain renderer: it keeps the item, state, position, volume and mute the app drives and answers every request
// through the app's listeners on the main looper. The position runs on the clock while playing; when the renderer
// knows the duration (a local file it can read) the content ends there and the renderer reports STOPPED.
package com.sec.android.allshare.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.Item;

public class AVPlayer extends Device {

    public enum AVPlayerState {
        UNKNOWN,
        STOPPED,
        BUFFERING,
        PLAYING,
        PAUSED,
        CONTENT_CHANGED
    }

    public interface IAVPlayerEventListener {
        void onDeviceChanged(AVPlayerState state, ERROR error);
    }

    public interface IAVPlayerPlaybackResponseListener {
        void onPlayResponseReceived(Item item, ContentInfo contentInfo, ERROR error);

        void onStopResponseReceived(ERROR error);

        void onPauseResponseReceived(ERROR error);

        void onResumeResponseReceived(ERROR error);

        void onSeekResponseReceived(long position, ERROR error);

        void onGetPlayPositionResponseReceived(long position, ERROR error);

        void onGetMediaInfoResponseReceived(MediaInfo mediaInfo, ERROR error);

        void onGetStateResponseReceived(AVPlayerState state, ERROR error);
    }

    public interface IAVPlayerVolumeResponseListener {
        void onSetVolumeResponseReceived(int volume, ERROR error);

        void onGetVolumeResponseReceived(int volume, ERROR error);

        void onSetMuteResponseReceived(boolean mute, ERROR error);

        void onGetMuteResponseReceived(boolean mute, ERROR error);
    }

    public interface IAVPlayerWHAResponseListener {
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AVPlayerState mState = AVPlayerState.STOPPED;
    private Item mItem;
    private long mDurationMs;
    private long mPositionMs;
    private long mPlayingSince;
    private int mVolume = 50;
    private boolean mMute;
    private IAVPlayerEventListener mEventListener;
    private IAVPlayerPlaybackResponseListener mPlaybackListener;
    private IAVPlayerVolumeResponseListener mVolumeListener;

    private final Runnable mEndOfContent = new Runnable() {
        @Override
        public void run() {
            synchronized (AVPlayer.this) {
                if (mState != AVPlayerState.PLAYING) {
                    return;
                }
                mPositionMs = mDurationMs;
                mState = AVPlayerState.STOPPED;
            }
            notifyState(AVPlayerState.STOPPED);
        }
    };

    /** For subclasses that present another device as a player. */
    protected AVPlayer() {
        super();
    }

    /** A renderer on the network; tell the finder about it with DeviceFinder.addDevice. */
    public AVPlayer(String id, String name, String ipAddress) {
        super(DeviceType.DEVICE_AVPLAYER, id, name, name, ipAddress, "wlan0");
    }

    private synchronized long currentPositionMs() {
        if (mState == AVPlayerState.PLAYING) {
            long pos = mPositionMs + SystemClock.uptimeMillis() - mPlayingSince;
            return mDurationMs > 0 ? Math.min(pos, mDurationMs) : pos;
        }
        return mPositionMs;
    }

    private synchronized void startClock() {
        mPlayingSince = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mEndOfContent);
        if (mDurationMs > 0) {
            mHandler.postDelayed(mEndOfContent, Math.max(0, mDurationMs - mPositionMs));
        }
    }

    private synchronized void stopClock() {
        mPositionMs = currentPositionMs();
        mHandler.removeCallbacks(mEndOfContent);
    }

    private static long readDurationMs(Item item) {
        Uri uri = item.getURI();
        if (uri == null || !"file".equals(uri.getScheme())) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value != null ? Long.parseLong(value) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void notifyState(final AVPlayerState state) {
        final IAVPlayerEventListener listener = mEventListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceChanged(state, ERROR.SUCCESS);
                }
            });
        }
    }

    private interface Response {
        void deliver(IAVPlayerPlaybackResponseListener listener);
    }

    private void respond(final Response response) {
        final IAVPlayerPlaybackResponseListener listener = mPlaybackListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    response.deliver(listener);
                }
            });
        }
    }

    private interface VolumeResponse {
        void deliver(IAVPlayerVolumeResponseListener listener);
    }

    private void respondVolume(final VolumeResponse response) {
        final IAVPlayerVolumeResponseListener listener = mVolumeListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    response.deliver(listener);
                }
            });
        }
    }

    /** Plays the item from the content info's starting position (seconds), or from the start. */
    public void play(final Item item, final ContentInfo contentInfo) {
        if (item == null || item.getURI() == null) {
            respond(new Response() {
                public void deliver(IAVPlayerPlaybackResponseListener l) {
                    l.onPlayResponseReceived(item, contentInfo, ERROR.FAIL);
                }
            });
            return;
        }
        synchronized (this) {
            mHandler.removeCallbacks(mEndOfContent);
            mItem = item;
            mDurationMs = readDurationMs(item);
            mPositionMs = contentInfo != null ? contentInfo.getStartingPosition() * 1000 : 0;
            mState = AVPlayerState.PLAYING;
            startClock();
        }
        notifyState(AVPlayerState.BUFFERING);
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onPlayResponseReceived(item, contentInfo, ERROR.SUCCESS);
            }
        });
        notifyState(AVPlayerState.PLAYING);
    }

    public void stop() {
        synchronized (this) {
            stopClock();
            mState = AVPlayerState.STOPPED;
            mPositionMs = 0;
        }
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onStopResponseReceived(ERROR.SUCCESS);
            }
        });
        notifyState(AVPlayerState.STOPPED);
    }

    public void pause() {
        final ERROR result;
        synchronized (this) {
            if (mState == AVPlayerState.PLAYING) {
                stopClock();
                mState = AVPlayerState.PAUSED;
                result = ERROR.SUCCESS;
            } else {
                result = ERROR.FAIL;
            }
        }
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onPauseResponseReceived(result);
            }
        });
        if (result == ERROR.SUCCESS) {
            notifyState(AVPlayerState.PAUSED);
        }
    }

    public void resume() {
        final ERROR result;
        synchronized (this) {
            if (mState == AVPlayerState.PAUSED) {
                mState = AVPlayerState.PLAYING;
                startClock();
                result = ERROR.SUCCESS;
            } else {
                result = ERROR.FAIL;
            }
        }
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onResumeResponseReceived(result);
            }
        });
        if (result == ERROR.SUCCESS) {
            notifyState(AVPlayerState.PLAYING);
        }
    }

    /** Seconds from the start of the content. */
    public void seek(long seconds) {
        final ERROR result;
        final long position;
        synchronized (this) {
            long target = Math.max(0, seconds * 1000);
            if (mItem == null || mState == AVPlayerState.STOPPED || (mDurationMs > 0 && target > mDurationMs)) {
                result = ERROR.FAIL;
            } else {
                boolean playing = mState == AVPlayerState.PLAYING;
                stopClock();
                mPositionMs = target;
                if (playing) {
                    startClock();
                }
                result = ERROR.SUCCESS;
            }
            position = currentPositionMs() / 1000;
        }
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onSeekResponseReceived(position, result);
            }
        });
    }

    public void getState() {
        final AVPlayerState state = getPlayerState();
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onGetStateResponseReceived(state, ERROR.SUCCESS);
            }
        });
    }

    public synchronized AVPlayerState getPlayerState() {
        return mState;
    }

    public void getPlayPosition() {
        final long position = currentPositionMs() / 1000;
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onGetPlayPositionResponseReceived(position, ERROR.SUCCESS);
            }
        });
    }

    public void getMediaInfo() {
        final MediaInfo info;
        final ERROR result;
        synchronized (this) {
            info = mItem != null ? new MediaInfo(mDurationMs / 1000) : null;
            result = mItem != null ? ERROR.SUCCESS : ERROR.FAIL;
        }
        respond(new Response() {
            public void deliver(IAVPlayerPlaybackResponseListener l) {
                l.onGetMediaInfoResponseReceived(info, result);
            }
        });
    }

    public void getVolume() {
        final int volume;
        synchronized (this) {
            volume = mVolume;
        }
        respondVolume(new VolumeResponse() {
            public void deliver(IAVPlayerVolumeResponseListener l) {
                l.onGetVolumeResponseReceived(volume, ERROR.SUCCESS);
            }
        });
    }

    /** 0 to 100. */
    public void setVolume(int volume) {
        final int applied;
        synchronized (this) {
            mVolume = Math.max(0, Math.min(100, volume));
            applied = mVolume;
        }
        respondVolume(new VolumeResponse() {
            public void deliver(IAVPlayerVolumeResponseListener l) {
                l.onSetVolumeResponseReceived(applied, ERROR.SUCCESS);
            }
        });
    }

    public void getMute() {
        final boolean mute;
        synchronized (this) {
            mute = mMute;
        }
        respondVolume(new VolumeResponse() {
            public void deliver(IAVPlayerVolumeResponseListener l) {
                l.onGetMuteResponseReceived(mute, ERROR.SUCCESS);
            }
        });
    }

    public void setMute(final boolean mute) {
        synchronized (this) {
            mMute = mute;
        }
        respondVolume(new VolumeResponse() {
            public void deliver(IAVPlayerVolumeResponseListener l) {
                l.onSetMuteResponseReceived(mute, ERROR.SUCCESS);
            }
        });
    }

    public void setEventListener(IAVPlayerEventListener listener) {
        mEventListener = listener;
    }

    public void setResponseListener(IAVPlayerPlaybackResponseListener listener) {
        mPlaybackListener = listener;
    }

    public void setResponseListener(IAVPlayerVolumeResponseListener listener) {
        mVolumeListener = listener;
    }

    /** The item the renderer holds (null before the first play). */
    public synchronized Item getPlayingItem() {
        return mItem;
    }
}
