package com.bridatix.asp.media.videotranscoder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a session's output file while the transcoder writes it: at the end of what is written so
 * far it waits for more until the session stops or the transcoder is done. Closing it releases the
 * session (the file is deleted).
 */
public class TranscodedStream extends FileInputStream {
	private static final long WAIT_FOR_DATA_MS = 100;

	private final TranscodingSession session;

	public TranscodedStream(String path, TranscodingSession session) throws FileNotFoundException {
		super(path);
		this.session = session;
	}

	@Override
	public int read() throws IOException {
		final byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int read = super.read(buffer, offset, count);
		while (read < 0 && session.isTranscoding()) {
			try {
				Thread.sleep(WAIT_FOR_DATA_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
			read = super.read(buffer, offset, count);
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		super.close();
		session.release(this);
	}
}
