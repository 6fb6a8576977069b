package com.bridatix.asp.media.videotranscoder;

import android.os.SystemClock;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.FileUtil;
import com.lorsavel.transcode.Transcoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class VideoTranscodingManager implements TranscodingSession.Listener {

	/**
	 * True only after a constructor has created a working transcoder. A failed creation leaves it
	 * false, and a later construction is then allowed.
	 */
	public static boolean isAvailable() {
		return transcoder != null;
	}

	private static final AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	private static final String logTag = "mfl_" + VideoTranscodingManager.class.getSimpleName();

	private static ExecutorService executor;
	private static Transcoder transcoder;
	static {
		// A single thread runs every TranscoderCallable and TranscoderTask, so calls on the shared
		// transcoder never overlap.
		executor = Executors.newSingleThreadExecutor();
	}

	private String outputDir;
	private synchronized void initOutputDir() {
		File transcodedVideoFilesDir = ServiceLocator.get(ASPApplication.class).getDir("transcoded_videos", android.content.Context.MODE_PRIVATE);
		this.outputDir = transcodedVideoFilesDir.getAbsolutePath();
		FileUtil.prepareDirectory(transcodedVideoFilesDir);
	}

	private TranscodingSession session;

	public VideoTranscodingManager() {
		// Only one manager may hold the static transcoder. This guard fires only after an earlier
		// construction succeeded.
		if (transcoder != null) {
			throw new IllegalStateException("TMI Mobile Transcoder already instantiated. There should only be one in the system.");
		}
		initOutputDir();

		if (logLevel.value() <= Log.DEBUG) {
		}

		final Transcoder localTranscoder = new Transcoder();
		Transcoder workingTranscoder = null;
		// On a negative result, create() is never attempted and the transcoder stays null.
		if (localTranscoder.load() < 0) {
			if (logLevel.value() <= Log.INFO) {
			}
		} else {
			// Calls create() again while it returns 1. It polls every 500 ms for at most 2000 ms,
			// which is about four calls. If the result is still 1 at the timeout, that 1 is
			// returned and counts as success.
			int createRetVal = new ValueWaiter<Integer>() {
				@Override
				protected Integer produce() {
					return localTranscoder.create();
				}
			}.waitUntilChanged(1, TimeUnit.SECONDS.toMillis(2), TimeUnit.MILLISECONDS.toMillis(500));

			if (createRetVal < 0) {
				if (logLevel.value() <= Log.INFO) {
				}
			} else {
				if (logLevel.value() <= Log.INFO) {
				}
				workingTranscoder = localTranscoder;
			}
		}
		transcoder = workingTranscoder;
	}

	/** Opens the given source video file.
	 * Returns a transcoded stream which you are responsible for closing. The file exists on disk while the stream is open */
	public final synchronized TranscodedStream openStream(String inputPath, int desiredWidth, int desiredHeight, int desiredBitRate, int startTimeMs) {
		// The file name is the current time in milliseconds, inside the app-private
		// transcoded_videos directory.
		String fullOutputPath = this.outputDir + "/" + System.currentTimeMillis() + ".ts";

		if (transcoder == null) {
			if (logLevel.value() <= Log.WARN) {
			}
			return null;
		}

		int fixedUpBitRate = desiredBitRate;

		// pick a default bit rate from the height when none was requested
		if (desiredBitRate == -1) {
			// Only -1 selects a default. Heights above 240 get 1,228,000 bit/s and the rest get
			// 400,000 bit/s. Any other value is passed through unchanged.
			if (desiredHeight > 240) {
				fixedUpBitRate = 1228000;
			} else {
				fixedUpBitRate = 400000;
			}
		}

		// Only one session runs at a time, so opening a new stream stops the previous one.
		stopSession(session);

		session = new TranscodingSession(this, new File(inputPath), new File(fullOutputPath), desiredWidth, desiredHeight, fixedUpBitRate, startTimeMs);

		// A session that failed to initialize is discarded, so no stream is returned.
		if (!session.isInitialized()) {
			session = null;
			return null;
		}

		session.start();

		TranscodedStream stream;
		try {
			stream = new TranscodedStream(fullOutputPath, session);
		} catch (FileNotFoundException e) {
			if (logLevel.value() <= Log.ERROR) {
			}

			if (logLevel.value() <= Log.ERROR) {
			}

			stopSession(session);
			return null;
		}

		session.setStream(stream);
		return stream;
	}

	private synchronized void stopSession(TranscodingSession targetSession) {
		if (targetSession != null) {
			targetSession.stop();

			// Clears the field only when the target is still current. A late release from an older
			// session must not drop a newer one.
			if (targetSession == session) {
				if (logLevel.value() <= Log.DEBUG) {
				}
				session = null;

				if (logLevel.value() <= Log.DEBUG) {
				}
			}
		}
	}

	@Override
	public final void onSessionReleased(TranscodingSession session) {
		stopSession(session);
	}

	public static abstract class ValueWaiter<V> {

		/**
		 * Waits for the current value of the operation to stop matching the given <code>initialValue</code> or until a timeout occurs.
		 * 
		 * @param initialValue
		 *            value to wait for a change on
		 * @param maxWaitDuration
		 *            amount of time to wait, in milliseconds
		 * @param maxWaitDurationUnits
		 *            time to sleep between polls, in milliseconds
		 * @return most recently observed value
		 */
		public final V waitUntilChanged(V initialValue, long maxWaitDuration, long maxWaitDurationUnits) {
			return poll(false, initialValue, maxWaitDuration, maxWaitDurationUnits);
		}
		/**
		 * Waits for the current value of the operation to match the given "requestValue" or until a timeout occurs.
		 * 
		 * @param requestValue
		 *            value to wait for a match
		 * @param maxWaitDuration
		 *            amount of time to wait, in milliseconds
		 * @param maxWaitDurationUnits
		 *            time to sleep between polls, in milliseconds
		 * @return most recently observed value
		 */
		public final V waitUntilEquals(V requestValue, long maxWaitDuration, long maxWaitDurationUnits) {
			return poll(true, requestValue, maxWaitDuration, maxWaitDurationUnits);
		}

		/**
		 * produce() runs at least once and must not return null. The timeout is checked only after
		 * a sleep, so the wait can overrun by up to one poll. Interrupts are swallowed. The last
		 * value is returned whether or not the condition was met.
		 */
		private V poll(boolean waitForMatch, V checkValue, long maxWaitDuration, long pollDuration) {
			boolean waitUntilChanged = !waitForMatch; // for clarity

			V poll;
			long waitStart = SystemClock.elapsedRealtime();
			while (true) {
				poll = produce();

				// check for match
				if (waitForMatch && poll.equals(checkValue)) {
					break;

					// check for change
				} else if (waitUntilChanged && !poll.equals(checkValue)) {
					break;
				}
				try {
					Thread.sleep(pollDuration);
				} catch (InterruptedException ignored) {
				}

				// check for timeout
				if (SystemClock.elapsedRealtime() - waitStart >= maxWaitDuration) {
					break;
				}
			}
			return poll;
		}

		protected abstract V produce();
	}

	abstract static class TranscoderCallable<V> implements Callable<V> {
		protected Transcoder transcoder;
		/**
		 * The static transcoder is captured at submit time and is null when none is available.
		 */
		public final Future<V> start() {
			this.transcoder = VideoTranscodingManager.transcoder;
			return executor.submit(this);
		}
	}

	abstract static class TranscoderTask implements Runnable {
		protected Transcoder transcoder;
		public final Future<?> start() {
			this.transcoder = VideoTranscodingManager.transcoder;
			return executor.submit(this);
		}
	}

}
