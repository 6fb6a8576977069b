/*
 * Keeps at most one MediaPlayer preparing ahead of playback, tracked in currentJob. startPrepare
 * looks up a URI for the content, builds a PreparedPlayer, installs this class's listeners and
 * calls prepareAsync; the prepared and error listeners then move that job to PREPARED or FAILED,
 * ignoring players that are no longer current. takePlayerForContent hands the matching job to the
 * caller with its listeners cleared, after which this class neither tracks nor releases that
 * player. Preparing different content releases the previous player first.
 */
package com.bridatix.asp.util;

import android.media.MediaPlayer;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.util.Log;

/**
 * Prepares a MediaPlayer for playback
 * 
 */
public class MediaPlayerPreparer {
    private static final String TAG = "mfl_MediaPlayerPreparer";
    private static final AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

    private static final MediaPlayer.OnBufferingUpdateListener NOOP_BUFFERING_LISTENER = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    /**
     * One preparation attempt: each instance constructs a fresh MediaPlayer, and failureWhat and
     * failureExtra stay 0 unless onErrorListener records the values the player reported.
     */
    public static class PreparedPlayer {
        public PreparationState state = PreparationState.NOT_STARTED;
        public MediaPlayer player = new MediaPlayer();
        public IAudioPlayer.Content content;
        public int failureWhat = 0;
        public int failureExtra = 0;

        public PreparedPlayer(IAudioPlayer.Content content) {
            if (content == null) {
                throw new IllegalArgumentException("Content must be non-null");
            }
            this.content = content;
        }
    }

    enum PreparationState {
        NOT_STARTED, PREPARING, PREPARED, FAILED
    };

    /**
     * The only job tracked; null when nothing has been started, when no URI was found, or after
     * the player was handed out.
     */
    PreparedPlayer currentJob;

    /**
     * Drops the current job; its player is reset and released if releasePlayer is true
     */
    private void killCurrentJob(boolean releasePlayer) {
        if (currentJob == null) {
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                com.sec.pcw.util.Log.v(TAG, "::killCurrentJob: Killing current job (which is already null)");
            }
        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                com.sec.pcw.util.Log.d(TAG, "::killCurrentJob: Killing current job. state: " + currentJob.state + " content: " + currentJob.content);
            }
            // Pass false only when the player now belongs to someone else, as in
            // takePlayerForContent; otherwise listeners are cleared first so no callback from the
            // discarded player reaches this class.
            if (releasePlayer) {
                MediaPlayer playerToBeDiscarded = currentJob.player;
                clearListeners(playerToBeDiscarded);
                playerToBeDiscarded.reset();
                playerToBeDiscarded.release();
            }
            currentJob = null;
        }
    }

    /**
     * Start preparing this content.
     * <ul>
     * <li>If nothing else is prepared or being prepared, a new instance of MediaPlayer is created and then that instance goes through:
     * <ul>
     * <li>setDataSource</li>
     * <li>prepareAsync</li>
     * </ul>
     * <li>If the current job is currently preparing this song, the method has no effect</li>
     * <li>If the current job has already prepared this song, the method has no effect</li>
     * </ul>
     * 
     * @param content
     */
    public void startPrepare(IAudioPlayer.Content content) {
        if (content == null) {
            throw new IllegalArgumentException("Content must be non-null");
        }
        // Jobs are matched by sourceId only; a PREPARING or PREPARED job for the same source is
        // kept, while a FAILED one falls through and is replaced by a fresh attempt.
        if (currentJob != null && currentJob.content.sourceId == content.sourceId) {
            switch (currentJob.state) {
            case FAILED:
                break;
            // startPrepare sets every job it stores to PREPARING before returning normally, so
            // finding NOT_STARTED here breaks that rule and throws.
            case NOT_STARTED:
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    com.sec.pcw.util.Log.e(TAG, "::startPrepare: Has a current job, but that job isn't started. How did that happen?");
                }
                throw new IllegalStateException("MediaPlayerPreparer has a currentJob, but it's not started. That shouldn't happn");
            case PREPARING:
                return;
            case PREPARED:
                return;
            default:
                throw new IllegalStateException("Current job is in an unknown state");
            }
        }

        // Runs before the URI lookup, so even when no URI is found the old player is released and
        // currentJob ends up null.
        killCurrentJob(true);

        String uri = getContentURI(content);
        // Null covers a missing device, a LOCAL device or an unknown transport type; no job is
        // created for any of them.
        if (uri == null) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                com.sec.pcw.util.Log.d(TAG, "::prepare: Quitting without initiating a prepare. Content: " + content);
            }
        } else {
            if (LOG_LEVEL.value() <= Log.INFO) {
                com.sec.pcw.util.Log.i(TAG, "::startPrepare: Preparing content: " + content);
            }
            currentJob = new PreparedPlayer(content);
            setPrepareAsyncListeners(currentJob.player);
            // State is set before prepareAsync so that any callback for this player already finds
            // the job PREPARING.
            currentJob.state = PreparationState.PREPARING;
            try {
                currentJob.player.setDataSource(uri);
                currentJob.player.prepareAsync();
            } catch (Exception e) {
                currentJob.state = PreparationState.FAILED;
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    com.sec.pcw.util.Log.e(TAG, "::startPrepare: Unexpected failure to start prepare. State set to: " + currentJob.state + " Content: " + content);
                }
            }
        }
    }

    /**
     * @return Uri for the content. Returns null if the content cannot be accessed due to device or type.
     */
    String getContentURI(IAudioPlayer.Content song) {
        // The device is resolved through the shared data model; a missing device gives null rather
        // than an exception.
        final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        IDevice device = dataModel.getDeviceById(song.deviceId);
        if (device == null) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                com.sec.pcw.util.Log.e(TAG, "::getContentURI: Could not get device id=" + song.deviceId);
            }
            return null;
        }
        switch (device.getDeviceTransportType()) {
        case LOCAL:
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                com.sec.pcw.util.Log.d(TAG, "::getContentURI: Ignoring prepare request made for local device");
            }
            return null;
        case SLINK:
            String url = null;
            final SlinkMediaStore.Audio.Media.AudioUriBatch audioUriBatch = SlinkMediaStore.Audio.Media.getAudioUriBatch(ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getContentResolver(), song.sourceId);
            // A local URI is preferred, then the same-access-point URI, then the HTTP proxy URI.
            if (audioUriBatch.getLocalUri() != null) {
                url = audioUriBatch.getLocalUri().toString();
            } else if(audioUriBatch.getSameAccessPointUri() != null) {
                url = audioUriBatch.getSameAccessPointUri().toString();
            } else {
                url = audioUriBatch.getHttpProxyUri().toString();
            }
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                com.sec.pcw.util.Log.e(TAG, "::getContentURI: SLINK type url : " + url);
            }
            return url;
        case WEB_STORAGE:
            final SlinkMediaStore.Audio.Media.AudioUriBatch audioUri = SlinkMediaStore.Audio.Media.getAudioUriBatch(ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getContentResolver(), song.sourceId);
            // Unlike SLINK, no same-access-point URI is tried: a local URI wins, otherwise the
            // HTTP proxy URI is used. url is the variable declared in the SLINK case, visible here
            // because all switch cases share one scope.
            url = audioUri.getLocalUri() != null ? audioUri.getLocalUri().toString() : audioUri.getHttpProxyUri().toString();
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                com.sec.pcw.util.Log.e(TAG, "::getContentURI: WEB_STORAGE type url : " + url);
            }
            return url;
        default:
            if (LOG_LEVEL.value() <= Log.ERROR) {
                com.sec.pcw.util.Log.e(TAG, "::getContentURI: Ignoring prepare request for unknown device type: " + device.getDeviceTransportType());
            }

            return null;
        }
    }

    /**
     * This listener is called *after* the prepare started in {@link #startPrepare(IAudioPlayer.Content)} has completed successfully.
     */
    private final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Comparing players by identity drops callbacks from a player that was replaced or
            // handed out, so a late success cannot mark the new job PREPARED.
            if (currentJob != null && currentJob.player == mp) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    com.sec.pcw.util.Log.d(TAG, "::onPrepared: prepare succeeded. Content: " + currentJob.content);
                }

                currentJob.state = PreparationState.PREPARED;
            } else {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    com.sec.pcw.util.Log.e(TAG, "::onPrepared: prepare succeeded for player that isn't the current job.");
                }
            }
        }
    };

    /**
     * This listener is called *after* the prepare started in {@link #startPrepare(IAudioPlayer.Content)} has failed.
     */
    private final MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            boolean handled = false;
            if (currentJob != null && currentJob.player == mp) {
                // This check only chooses the log level; the job is marked FAILED whatever its
                // state was, including PREPARED.
                if (currentJob.state == PreparationState.PREPARING) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        com.sec.pcw.util.Log.d(TAG, "::onError: prepareAsync() failed. what: " + what + " extra: " + extra + " Content: " + currentJob.content);
                    }
                } else {
                    if (LOG_LEVEL.value() <= Log.ERROR) {
                        com.sec.pcw.util.Log.e(TAG, "::onError: Received error in unexpected state. what: " + what + " extra: " + extra + " Content: " + currentJob.content);
                    }
                }
                currentJob.state = PreparationState.FAILED;
                currentJob.failureWhat = what;
                currentJob.failureExtra = extra;
                // True tells MediaPlayer the error was handled; players that are not the current
                // job get false.
                handled = true;
            } else {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    com.sec.pcw.util.Log.e(TAG, "::onPrepared: onError called for player that isn't the current job.");
                }
            }

            return handled;
        }
    };

    /**
     * Installed before setDataSource, so the error and prepared callbacks are in place when
     * prepareAsync starts.
     */
    private void setPrepareAsyncListeners(MediaPlayer mp) {
        mp.setOnBufferingUpdateListener(NOOP_BUFFERING_LISTENER);
        mp.setOnErrorListener(onErrorListener);
        mp.setOnPreparedListener(onPreparedListener);
    }

    /**
     * Clears every listener type, not only the three set in setPrepareAsyncListeners, so nothing
     * left on the player calls back into this class.
     */
    private void clearListeners(MediaPlayer mp) {
        mp.setOnBufferingUpdateListener(null);
        mp.setOnCompletionListener(null);
        mp.setOnErrorListener(null);
        mp.setOnInfoListener(null);
        mp.setOnPreparedListener(null);
        mp.setOnSeekCompleteListener(null);
        mp.setOnVideoSizeChangedListener(null);
    }

    /**
     * Provide player for this content.
     * 
     * <ul>
     * <li>If the player is currently set up to play the provided Song, that player is returned</li>
     * <li>Otherwise, this method returns null; caller will have to create a player.</li>
     * 
     * @param song
     *            content to play
     * @return The player that is prepared (or being prepared) to play <code>song</code>.
     */
    public PreparedPlayer takePlayerForContent(IAudioPlayer.Content song) {
        PreparedPlayer returnJob = null;

        // Same sourceId match as startPrepare; the job is returned in whatever state it has, so
        // the caller must check state and, for PREPARING, install its own listeners, since the
        // ones here are removed and state will no longer change.
        if (currentJob != null && currentJob.content.sourceId == song.sourceId) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                com.sec.pcw.util.Log.d(TAG, "::takePlayerForContent: Giving up player. state: " + currentJob.state + " content: " + currentJob.content);
            }

            returnJob = currentJob;
            clearListeners(returnJob.player);
            // False keeps the player alive: the caller now owns it and must release it.
            killCurrentJob(false);
        }

        return returnJob;
    }
}
