package com.bridatix.asp.media.videotranscoder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * One run of the shared transcoder for one stream: the constructor hands the transcoder the
 * source, the output file, the frame size, the bit rate and the start time; start() starts it;
 * stop() stops it. Every transcoder call runs on the manager's single thread, so a newer session's
 * setup follows the older session's stop. Closing the session's stream releases the session: the
 * transcoder stops, the output file goes and the listener hears of it.
 */
public class TranscodingSession {

	public interface Listener {
		void onSessionReleased(TranscodingSession session);
	}

	// keys of Transcoder.setParam
	static final int PARAM_SOURCE_PATH = 1;
	static final int PARAM_OUTPUT_PATH = 2;
	static final int PARAM_VIDEO_SIZE = 3;
	static final int PARAM_BIT_RATE = 4;

	private final Listener listener;
	private final File outputFile;
	private final boolean initialized;
	private volatile boolean stopped;
	private TranscodedStream stream;

	public TranscodingSession(Listener listener, final File inputFile, File outputFile, final int width, final int height, final int bitRate,
			final int startTimeMs) {
		this.listener = listener;
		this.outputFile = outputFile;
		final String outputPath = outputFile.getAbsolutePath();
		final Integer result = get(new VideoTranscodingManager.TranscoderCallable<Integer>() {
			@Override
			public Integer call() {
				if (transcoder == null || !inputFile.isFile()) {
					return -1;
				}
				if (transcoder.setParam(PARAM_SOURCE_PATH, 0, 0, 0, null, inputFile.getAbsolutePath()) < 0
						|| transcoder.setParam(PARAM_OUTPUT_PATH, 0, 0, 0, null, outputPath) < 0
						|| transcoder.setParam(PARAM_VIDEO_SIZE, width, height, 0, null, null) < 0
						|| transcoder.setParam(PARAM_BIT_RATE, bitRate, 0, 0, null, null) < 0) {
					return -1;
				}
				return transcoder.seek(startTimeMs, 0);
			}
		}.start());
		boolean created = false;
		try {
			// the stream reads the output file while the transcoder fills it
			created = result != null && result >= 0 && outputFile.createNewFile();
		} catch (IOException ignored) {
		}
		initialized = created;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setStream(TranscodedStream stream) {
		this.stream = stream;
	}

	public void start() {
		new VideoTranscodingManager.TranscoderTask() {
			@Override
			public void run() {
				if (transcoder != null && !stopped) {
					transcoder.start();
				}
			}
		}.start();
	}

	/** Stops the transcoder once; the stream then ends at the end of what was written. */
	public synchronized void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		get(new VideoTranscodingManager.TranscoderTask() {
			@Override
			public void run() {
				if (transcoder != null) {
					transcoder.stop();
				}
			}
		}.start());
	}

	/** True while the transcoder may still add to the output file. */
	boolean isTranscoding() {
		if (stopped) {
			return false;
		}
		final Integer percent = get(new VideoTranscodingManager.TranscoderCallable<Integer>() {
			@Override
			public Integer call() {
				return transcoder == null ? 100 : transcoder.getTranscodingPercent();
			}
		}.start());
		return percent != null && percent < 100;
	}

	/** Called by the stream when it is closed. */
	void release(TranscodedStream closedStream) {
		if (closedStream != stream) {
			return;
		}
		stream = null;
		stop();
		outputFile.delete();
		listener.onSessionReleased(this);
	}

	private static <V> V get(Future<V> future) {
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException ignored) {
		}
		return null;
	}
}
