/*
 * Serves a downloadable resource over HTTP, with optional byte ranges and on-the-fly image
 * resizing and rotation. Subclasses supply a Source through openSource. handle passes it through
 * transformImage, which may swap it for an in-memory JPEG, parses any Range header with
 * parseContentRange, skips to the range start and hands the rest of the stream to the response
 * entity. Failures become status codes: bad parameters give 400, a missing file 404, an
 * unsatisfiable range 416, and I/O or memory errors 500. The Source is closed when handle returns,
 * while on success its stream is left to the entity.
 */
package com.bridatix.asp.dws.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Pair;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.util.io.BufferedByteStream;
import com.sec.pcw.service.media.CaptionLookup;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.SocketHttpServerConnection;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

public abstract class BaseDownloadHandler extends RequestHandlerBase implements HttpRequestHandler {

	/**
	 * What is served. handle reads its length and type, opens its stream once for the body, adds
	 * any extra headers it supplies and calls close in its finally block.
	 */
	protected interface Source {
		String getContentType();

		long getLength() throws IOException;

		InputStream openStream() throws IOException;

		String getDescription();

		void close();

		/**
		 * May return null, which handle treats as no extra headers; a header rejected with
		 * IllegalArgumentException turns the response into a 500.
		 */
		public Iterable<Pair<String, String>> getHeaders();

	}

	/**
	 * Serves a path on disk; a path that does not exist surfaces as FileNotFoundException from
	 * getLength or openStream, which handle maps to 404.
	 */
	protected static class FileSource implements Source {
		private final File file;

		public FileSource(String file) {
			this.file = new File(file);
		}

		protected final File getFile() {
			return file;
		}

		@Override
		public String getContentType() {
			// Lower-cased so the "image" prefix test in transformImage matches;
			// application/octet-stream is passed as the fallback type.
			return FileTypeHelper.getMimeTypeForFile(file.getName(), "application/octet-stream").toLowerCase(Locale.US);
		}

		@Override
		public final long getLength() throws IOException {
			if (!file.exists()) {
				throw new FileNotFoundException();
			}
			return file.length();
		}

		@Override
		public final InputStream openStream() throws IOException {
			if (!file.exists()) {
				throw new FileNotFoundException();
			}
			return new FileInputStream(file);
		}

		@Override
		public final String getDescription() {
			return file.getAbsolutePath();
		}

		@Override
		public final void close() {
			// nothing to close
		}

		@Override
		public final Iterable<Pair<String, String>> getHeaders() {
			return null;
		}
	}

	/**
	 * Holds an image re-encoded as JPEG in memory, built by transformImage after scaling or
	 * rotation, so the body length is known before sending.
	 */
	private static final class JpegBitmapSource implements Source {

		private final byte[] jpegBytes;
		private final int byteCount;

		private final String description;

		private JpegBitmapSource(Bitmap bitmap, String description) {
			final BufferedByteStream baos = new BufferedByteStream();
			// Quality 90; once this constructor returns the bitmap is no longer needed, and
			// transformImage recycles it straight after.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			IOUtils.closeQuietly(baos);
			jpegBytes = baos.getBuffer();
			// openStream and getLength use byteCount, so reads stop at the number of bytes written
			// rather than at the array length.
			byteCount = baos.size();
			this.description = description;
		}

		@Override
		public final String getContentType() {
			return "image/jpeg";
		}

		@Override
		public final long getLength() throws IOException {
			return byteCount;
		}

		@Override
		public final InputStream openStream() throws IOException {
			return new ByteArrayInputStream(jpegBytes, 0, byteCount);
		}

		@Override
		public final String getDescription() {
			return description;
		}

		@Override
		public final void close() {
			// nothing to close
		}

		@Override
		public final Iterable<Pair<String, String>> getHeaders() {
			return null;
		}

	}

	/**
	 * Scratch space handed to BitmapFactory as inTempStorage; it is shared per instance, which is
	 * why transformImage is synchronized.
	 */
	private final byte[] transferBuffer = new byte[16384];

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

	protected abstract Source openSource(HttpRequest request) throws IllegalArgumentException, IOException;

	protected abstract String getLogTag();

	/**
	 * Accepts a single range with either bound optional, e.g. "bytes=0-499", "bytes=500-" or
	 * "bytes=-500"; multi-range values such as "bytes=0-1,5-9" do not match.
	 */
	private static final Pattern rangePattern = Pattern.compile("bytes=(\\d*)-(\\d*)");

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

		InputStream inStream = null;
		Source source = null;
		try {
			source = openSource(request);

			// If decoding runs out of memory, the untransformed source is kept and served as it
			// is.
			try {
				source = transformImage(request, source);
			} catch (OutOfMemoryError e) {
				// send the original source
			}

			Pair<Long, Long> byteRange;

			final Header rangeHeader = request.getFirstHeader("Range");

			final long contentLength = source.getLength();
			if (rangeHeader == null) {
				// With no Range header the whole body is sent, e.g. length 1000 gives 0-999; an
				// empty source gives 0 to -1, which means zero bytes out.
				byteRange = new Pair<>(0L, contentLength - 1);
			} else {
				byteRange = parseContentRange(rangeHeader, contentLength);
				if (byteRange == null) {
					// Thrown only to reach the 416 handler below, so an unparsable or
					// unsatisfiable range never yields a partial response.
					throw new ArrayIndexOutOfBoundsException();
				}

				// For example, "bytes=-200" on a 1000-byte body gives "bytes 800-999/1000".
				final StringBuilder builder = new StringBuilder("bytes ").append(byteRange.first).append('-').append(byteRange.second).append('/')
						.append(contentLength);
				response.setHeader("Content-Range", builder.toString());

			}

			inStream = new BufferedInputStream(source.openStream());
			long bytesToSkip = byteRange.first;
			// skip may return 0 without reaching the end of the stream, so one byte is read to
			// tell a stall from EOF; a stream shorter than getLength reported ends in 500.
			while (bytesToSkip > 0) {
				final long skipped = inStream.skip(bytesToSkip);

				if (skipped > 0) {
					bytesToSkip -= skipped;
				} else if (skipped < 0) {
					throw new IOException();
				} else if (inStream.read() < 0) {
					// the stream ended before the start of the range
					throw new IOException();
				} else {
					bytesToSkip--;
				}

			}
			// Bounds are inclusive, hence the +1: the range 800-999 sends 200 bytes.
			final long contentLengthOut = byteRange.second - byteRange.first + 1;

			if (logLevel.value() <= android.util.Log.DEBUG) {
				android.util.Log.d(getLogTag(), "::handle:Serving " + source.getDescription() + ". Sending bytes " + byteRange.first + '-' + byteRange.second
						+ " (" + contentLengthOut + ')');
			}

			setContentHeaders(request, response, source.getContentType());

			// The caption lookup needs a path on disk, so it runs only for file-backed sources.
			if (source instanceof FileSource) {
				String path = ((FileSource) source).getFile().getAbsolutePath();
				final Header caption = request.getFirstHeader("getCaptionInfo.sec");
				// Runs only when the client sends this header with value "1"; the relative
				// captionURL from the lookup is turned into an absolute URL on this server.
				if (caption != null && "1".equals(caption.getValue())) {
					try {
						JSONObject ret = CaptionLookup.getCaptionInfo(path);
						String captionUrl = null;
						if (ret != null) {
							captionUrl = ret.optString("captionURL");
						}
						if (StringUtils.isNotEmpty(captionUrl)) {
							String host = null;
							// The Host header is preferred; without it, the local address and port
							// of the socket connection stored in the context supply the authority.
							final Header terminalDestCheck = request.getFirstHeader("Host");
							if (terminalDestCheck != null) {
								host = terminalDestCheck.getValue();
							} else {
								final Object connObj = context.getAttribute("MFL_ATTR_CONN");
								if (connObj instanceof SocketHttpServerConnection) {
									final SocketHttpServerConnection conn = (SocketHttpServerConnection) connObj;
									host = conn.getLocalAddress().getHostAddress() + ':' + conn.getLocalPort();
								}
							}
							if (StringUtils.isNotEmpty(host)) {
								captionUrl = '/' + captionUrl;

								final StringBuilder captionResponse = new StringBuilder("http://").append(host).append(captionUrl);

								response.setHeader("CaptionInfo.sec", captionResponse.toString());
							}
						}
					} catch (Exception e) {
						// no worries, not going to fail if it does
					}
				}
			}

			final Iterable<Pair<String, String>> responseHeaders = source.getHeaders();
			if (responseHeaders != null) {
				// Rewrapped so an invalid header from the source gives 500 rather than the 400
				// that the outer IllegalArgumentException handler would send.
				try {
					for (final Pair<String, String> headerPair : responseHeaders) {
						response.setHeader(headerPair.first, headerPair.second);
					}
				} catch (IllegalArgumentException e) {
					throw new InvalidHeaderException();
				}
			}
			// The entity reads exactly contentLengthOut bytes from the already advanced stream, so
			// the body covers only the requested range.
			final InputStreamEntity outEntity = new InputStreamEntity(inStream, contentLengthOut);
			outEntity.setContentType(source.getContentType());
			response.setEntity(outEntity);
			// the entity now owns the stream
			inStream = null;

			// 206 when a Range header was present and satisfiable, 200 otherwise.
			response.setStatusCode((rangeHeader == null) ? HttpStatus.SC_OK : HttpStatus.SC_PARTIAL_CONTENT);
		} catch (IllegalArgumentException e) {
			// Also catches NumberFormatException from the resize and orientation parameters, since
			// it extends IllegalArgumentException.
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		} catch (FileNotFoundException e) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		} catch (IOException | OutOfMemoryError e) {
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} catch (InvalidHeaderException e) {
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} catch (ArrayIndexOutOfBoundsException e) {
			response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
		} finally {
			// Null on success because the entity took the stream; on failure this closes the
			// partly used stream.
			IOUtils.closeQuietly(inStream);
			if (source != null) {
				source.close();
			}
		}
	}

	private static class InvalidHeaderException extends Exception {
		private static final long serialVersionUID = 1L;

		private InvalidHeaderException() {
			super();
		}
	}

	/**
	 * Returns null for a value that does not match, holds an unparsable number or yields an empty
	 * range; handle turns null into 416.
	 */
	private Pair<Long, Long> parseContentRange(Header range, long contentLength) {
		Pair<Long, Long> byteRange = null;

		final String rangeStr = range.getValue();

		if (logLevel.value() <= android.util.Log.DEBUG) {
			android.util.Log.d(getLogTag(), "::getContentRange:Range Header: " + rangeStr);
		}

		Long startByte;
		Long endByte;

		final Matcher matcher = rangePattern.matcher(rangeStr);
		if (matcher.matches()) {
			try {
				final String firstAppearanceStr = matcher.group(1);
				final String secondAppearanceStr = matcher.group(2);

				// A number too large for a long throws here, and both bounds then become null.
				startByte = StringUtils.isEmpty(firstAppearanceStr) ? null : Long.parseLong(firstAppearanceStr);
				endByte = StringUtils.isEmpty(secondAppearanceStr) ? null : Long.parseLong(secondAppearanceStr);
			} catch (NumberFormatException e) {
				if (logLevel.value() <= android.util.Log.DEBUG) {
					android.util.Log.d(getLogTag(), "::getContentRange: Invalid byte position in range: " + rangeStr);
				}
				startByte = endByte = null;
			}

			// Suffix form: "bytes=-200" on 1000 bytes gives 800-999; a suffix longer than the body
			// starts at 0.
			if (startByte == null && endByte != null) {
				startByte = Math.max(0L, contentLength - endByte);
				endByte = contentLength - 1;
			} else if (startByte != null && endByte == null) {
				endByte = contentLength - 1;
			}
			// An end past the body is clamped: "bytes=0-5000" on 1000 bytes gives 0-999.
			if (endByte != null && endByte > contentLength - 1) {
				endByte = contentLength - 1;
			}

			// "bytes=2000-" on 1000 bytes becomes 2000-999 and is rejected, "bytes=-" leaves both
			// bounds null, and any range on an empty body ends at -1 and fails.
			if (startByte != null && endByte != null && startByte <= endByte) {
				byteRange = new Pair<>(startByte, endByte);
			}

		}
		return byteRange;
	}

	/**
	 * Returns the given source unchanged unless it is an image and the query asks for resize=WxH,
	 * or for rotation=ON with an orientation. In that case it decodes, scales and rotates the
	 * image and returns a JpegBitmapSource.
	 */
	private synchronized Source transformImage(final HttpRequest request, Source source) throws IOException, IllegalArgumentException {
		if (source.getContentType().startsWith("image")) {
			final Uri requestUri = Uri.parse(request.getRequestLine().getUri());

			long scaleWidth = 0;
			long scaleHeight = 0;

			BitmapFactory.Options options = new BitmapFactory.Options();

			final String resizeValue = requestUri.getQueryParameter("resize");
			if (StringUtils.isNotEmpty(resizeValue)) {
				// Splitting on 'x' after lower-casing also accepts "640X480"; anything other than
				// exactly two tokens gives a 400.
				final String[] resizeTokens = StringUtils.split(resizeValue.toLowerCase(Locale.US), 'x');
				if (resizeTokens.length != 2) {
					throw new IllegalArgumentException("Invalid resize parameter.");
				}
				scaleWidth = Integer.parseInt(resizeTokens[0]);
				scaleHeight = Integer.parseInt(resizeTokens[1]);
				final long maxSize = Math.max(scaleWidth, scaleHeight);
				InputStream inputStream = null;
				try {
					// Get the original size
					options.inJustDecodeBounds = true;
					inputStream = source.openStream();
					BitmapFactory.decodeStream(inputStream, null, options);
					int bitSize = Math.max(options.outWidth, options.outHeight);

					// Fresh options, so the real decode below is not a bounds-only pass.
					options = new BitmapFactory.Options();

					if (maxSize > 0 && maxSize < bitSize) {
						// Subsampling during decode keeps memory down: a 4000-pixel-wide image
						// with resize=1000x800 gives maxSize 1000 and inSampleSize 4.
						options.inSampleSize = (int) Math.max(1, bitSize / maxSize);

					} else {
						// A target that is not smaller than the image resets both sizes to 0, so
						// no resize happens.
						scaleHeight = 0;
						scaleWidth = 0;
					}
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}

			int rotationArg = 0;
			final String rotateValue = requestUri.getQueryParameter("rotation");
			final String orientValue = requestUri.getQueryParameter("orientation");
			// Rotation needs both rotation=ON, in any letter case, and a non-empty orientation
			// that is a multiple of 90.
			if ("ON".equalsIgnoreCase(rotateValue) && StringUtils.isNotEmpty(orientValue)) {
				long rotationArgLong = Integer.parseInt(orientValue);
				if (rotationArgLong % 90 != 0) {
					throw new IllegalArgumentException("Invalid orientation parameter.");
				}
				int rotationSign = (rotationArgLong < 0) ? -1 : 1;
				// Reduced modulo 360 while keeping the sign: -450 gives -90, and 360 gives 0,
				// which means no rotation.
				rotationArg = rotationSign * (int) (Math.abs(rotationArgLong) % 360);
			}

			// When there is no rotation and no effective resize, the source is returned unchanged.
			if (rotationArg != 0 || scaleWidth > 0 || scaleHeight > 0) {
				Bitmap bitmap = null;
				InputStream inputStream = null;
				try {
					options.inTempStorage = transferBuffer;
					inputStream = source.openStream();

					if (logLevel.value() <= android.util.Log.DEBUG) {
						android.util.Log
								.d(getLogTag(), "Decoding Bitmap with options: " + "inSampleSize: " + options.inSampleSize + " inScaled:"
										+ options.inSampleSize + " inDensity: " + options.inDensity + " inTargetDensity: " + options.inTargetDensity);
					}
					bitmap = BitmapFactory.decodeStream(inputStream, null, options);

					if (logLevel.value() <= android.util.Log.DEBUG) {
						android.util.Log.d(getLogTag(), "Bitmap size: " + (bitmap == null ? "null" : (bitmap.getWidth() + "x" + bitmap.getHeight())));
					}
				} catch (OutOfMemoryError ignore) {
					// ignore this and send unscaled image
					return source;
				} finally {
					IOUtils.closeQuietly(inputStream);
				}

				if (bitmap == null) {
					// An image that cannot be decoded is reported as 404 by handle.
					throw new FileNotFoundException("Bitmap is null");
				}
				long workingWidth = bitmap.getWidth();
				long workingHeight = bitmap.getHeight();
				// A zero dimension in the request means no limit on that side, so it takes the
				// decoded size.
				if (scaleHeight <= 0) {
					scaleHeight = workingHeight;
				}
				if (scaleWidth <= 0) {
					scaleWidth = workingWidth;
				}

				// scale to the most contrained size
				final long workingArea = workingWidth * workingHeight;
				// Compares workingHeight/scaleHeight with workingWidth/scaleWidth, multiplied by
				// the area to keep integer precision, then fits the other side to the tighter one
				// at the same aspect ratio: decoded 1000x750 with target 1000x800 keeps width 1000
				// and gives height 750.
				if (workingHeight * workingArea / scaleHeight > workingWidth * workingArea / scaleWidth) {
					scaleWidth = workingWidth * workingArea / workingHeight * scaleHeight / workingArea;
				} else {
					scaleHeight = workingHeight * workingArea / workingWidth * scaleWidth / workingArea;
				}
				// never increase resolution
				if (workingWidth * workingHeight < scaleHeight * scaleWidth) {
					// A target area larger than the decoded bitmap falls back to the decoded size.
					scaleHeight = workingHeight;
					scaleWidth = workingWidth;
				}

				if (scaleHeight != workingHeight || scaleWidth != workingWidth) {
					final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) scaleWidth, (int) scaleHeight, false);
					// createScaledBitmap can return the same object, and recycling it then would
					// destroy the bitmap still in use.
					if (scaledBitmap != bitmap) {
						bitmap.recycle();
						System.gc();
					}
					bitmap = scaledBitmap;
					if (bitmap == null) {
						throw new IOException("Error scaling image.");
					}
				}

				if (rotationArg != 0) {
					final Matrix rotateMatrix = new Matrix();
					// Rotates about the centre; createBitmap with the matrix sizes the result to
					// the rotated bounds, so 90 degrees swaps width and height.
					rotateMatrix.setRotate(rotationArg, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
					final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);
					if (rotatedBitmap != bitmap) {
						bitmap.recycle();
						System.gc();
					}
					bitmap = rotatedBitmap;
					if (bitmap == null) {
						throw new IOException("Error rotating image.");
					}
				}
				// The description records the final size and angle for the debug log in handle;
				// the bitmap is recycled once the JPEG bytes are held.
				source = new JpegBitmapSource(bitmap, source.getDescription() + " scale:" + scaleWidth + 'x' + scaleHeight + " rotate:" + rotationArg);
				bitmap.recycle();
				System.gc();
			}

		}
		return source;
	}
}
