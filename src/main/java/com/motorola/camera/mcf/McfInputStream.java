/*
 * Wraps one native image-input stream. The constructor opens it through native code, starts a
 * dedicated handler thread and marks the camera's input as ready in Mcf, and close() undoes these
 * steps. Frames reach native code through the listener from getStreamImageAvailableListener, which
 * drains an ImageReader and hands each Image to native_stream_process_image. The listener and
 * close() share mLock and the mIsStreamOpen flag, so a frame is never processed while the stream
 * is closing, and callbacks that arrive after closing return at once. The three enums turn stream
 * type, format and mode into the integer codes the native calls take.
 */
package com.motorola.camera.mcf;

import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class McfInputStream {
	private static final String TAG = "McfInputStream";
	/**
	 * Build flags come from Build.TYPE and Build.TAGS; a user build is one that is neither eng nor
	 * userdebug, and it counts as user-signed only if its tags lack test-keys.
	 */
	public static final boolean ENG_BUILD = "eng".equals(Build.TYPE);
	public static final boolean USERDEBUG_BUILD = "userdebug".equals(Build.TYPE);
	public static final boolean USER_BUILD = !ENG_BUILD && !USERDEBUG_BUILD;
	public static final boolean TEST_BUILD = Build.TAGS.contains("test-keys");
	public static final boolean USER_SIGNED_BUILD = USER_BUILD && !TEST_BUILD;
	// DEBUG is true on non-user builds or when logcat has tag set to log Log.d(TAG, )
	public static final boolean DEBUG = !USER_BUILD || Log.isLoggable(TAG, Log.DEBUG);
	// VERBOSE is true when logcat has tag set to log Log.v(TAG, )
	public static final boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);
	/**
	 * This is only a logging threshold: when one callback drains more than this many images a
	 * debug line is written, but draining goes on.
	 */
	private static final int MAX_ACQUIRED_INPUT_FRAME_NUM = 2;

	/**
	 * Guards the open/close state against the image callback, which runs on the handler thread, so
	 * close() and onImageAvailable() never interleave.
	 */
	private final Object mLock = new Object();
	/**
	 * Set true only after native open succeeds, and false in close().
	 */
	private volatile boolean mIsStreamOpen = false;

	private int mId = -1; // integer ID for the stream
	private String mCameraId = null; // device Id requesting this output
	private int mWidth = -1; // width in pixels of the output buffer
	private int mHeight = -1; // height in pixels of the output buffer
	private int mBufferCount = -1; // Total buffer count for this stream
	private int mUsage = -1; // consumer flags for the output buffers for this stream
	private StreamType mType = StreamType.UNKNOWN;
	private StreamFormat mFormat = StreamFormat.UNKNOWN;
	private StreamMode mMode = StreamMode.UNKNOWN;
	private HandlerThread mHandlerThread;
	private Handler mHandler;

	/**
	 * Package-private. Throws IllegalStateException if Mcf is not started, or IllegalAccessError
	 * if native open returns non-zero; in both cases no thread is started and the ready flag is
	 * not set.
	 */
	McfInputStream(int id,
						   String cameraId,
						   int width,
						   int height,
						   int bufferCount,
						   int usage,
						   StreamType type,
						   StreamFormat format,
						   StreamMode mode)
			throws IllegalAccessError, IllegalStateException {
		// Fields are stored before the checks below. If a check throws, the object can still be
		// finalized, but close() then does nothing because mIsStreamOpen is still false.
		mId = id;
		mCameraId = cameraId;
		mWidth = width;
		mHeight = height;
		mBufferCount = bufferCount;
		mUsage = usage;
		mType = type;
		mFormat = format;
		mMode = mode;

		if(!Mcf.isStarted()){
			Log.w(TAG, "Mcf must be started before creating streams");
			throw new IllegalStateException("not started.");
		}

		if(DEBUG) Log.d(TAG, "open: id:" + id + " cameraId:" + cameraId + " dim:" + width + "/" + height
				+ " bufferCount:" + bufferCount + " usage:" + usage + " type:" + type.toString() + " format:"
				+ format.toString() + " mode:" + mode.toInt());

		// Native code returns 0 for success; any other value aborts construction.
		if(0!=native_stream_open(id, cameraId, width, height, bufferCount, usage, type.toInt(), format.toInt(), mode.toInt())) {
			Log.e(TAG, "Error: open: id:" + id + " cameraId:" + cameraId + " dim:" + width + "/" + height
						+ " bufferCount:" + bufferCount + " usage:" + usage + " type:" + type.toString() + " format:"
						+ format.toString() + " mode:" + mode.toInt());
			throw new IllegalAccessError("error opening stream");
		}
		mIsStreamOpen = true;

		mHandlerThread = new HandlerThread(TAG); // handler thread uses same name as class
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		// Ready is announced only after the handler thread is running.
		Mcf.setInputStreamReady(mCameraId, true);
	}

	/**
	 * A second call finds mIsStreamOpen false and does nothing. The same holds after a failed
	 * native close, because the flag is cleared before the error is thrown.
	 */
	public void close() throws IllegalAccessError {
		synchronized (mLock) {
			if(mIsStreamOpen) {
				if(DEBUG) Log.d(TAG, "close: id:" + mId + " cameraId:" + mCameraId + " dim:" + mWidth + "/" + mHeight
						+ " type:" + mType.toString() + " format:" + mFormat.toString());

				// Readiness is cleared before the native close is attempted.
				Mcf.setInputStreamReady(mCameraId, false);

				int errCode = native_stream_close(mId, mCameraId, mType.toInt());

				// A native close error is only logged here; cleanup below still runs and the error
				// is raised at the end.
				if(0 != errCode) {
					Log.d(TAG, "Error: close: id:" + mId + " cameraId:" + mCameraId + " dim:" + mWidth + "/" + mHeight
							+ " type:" + mType.toString() + " format:" + mFormat.toString() + " error code:" + errCode);
				}
				mIsStreamOpen = false;

				// After closing, the getters return these reset values: -1, null or UNKNOWN.
				mId = -1;
				mCameraId = null;
				mWidth = -1;
				mHeight = -1;
				mBufferCount = -1;
				mUsage = -1;
				mType = StreamType.UNKNOWN;
				mFormat = StreamFormat.UNKNOWN;
				mMode = StreamMode.UNKNOWN;

				// quitSafely still delivers messages already due; any image callback among them
				// sees the stream closed and returns.
				mHandlerThread.quitSafely();

				// Thrown last so that state is fully reset even when native close fails.
				if(0 != errCode) {
					throw new IllegalAccessError("error closing stream");
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if(DEBUG) Log.d(TAG, "finalize");
			close();
		} catch (Throwable e) {
			Log.e(TAG, "finalize() thrown : "+e);
			throw e;
		} finally {
			// super.finalize() runs even when close() threw; if both throw, the exception from
			// super.finalize() is the one that propagates.
			try {
				super.finalize();
			} catch (Throwable e) {
				Log.e(TAG, "super.finalize() thrown : "+e);
				throw e;
			}
		}
	}

	/**
	 * These getters read without mLock.
	 */
	public int id() { return mId; }
	public String cameraId() { return mCameraId; }
	public int width() { return mWidth; }
	public int height() { return mHeight; }
	public int bufferCount() { return mBufferCount; }
	public int usage() { return mUsage; }
	public StreamType type() { return mType; }
	public StreamFormat format() { return mFormat; }
	public StreamMode mode() { return mMode; }
	/**
	 * Reads the flag under mLock, so it waits for a close() or an image callback in progress to
	 * finish.
	 */
	public boolean isOpen() {
		synchronized (mLock) {
			return mIsStreamOpen;
		}
	}

	/**
	 * Handler bound to the stream's own thread; passing it with the listener below to
	 * ImageReader.setOnImageAvailableListener makes the callbacks run on that thread.
	 */
	public Handler getStreamImageAvailableHandler() {
		return mHandler;
	}

	/**
	 * Each call creates a new listener, but all of them share this stream's lock and state.
	 */
	public ImageReader.OnImageAvailableListener getStreamImageAvailableListener() {
		return new OnStreamImageAvailableListener();
	}

	private class OnStreamImageAvailableListener implements ImageReader.OnImageAvailableListener {

		@Override
		public void onImageAvailable(ImageReader reader) throws IllegalStateException {
			synchronized (mLock) {
				if(!mIsStreamOpen) {
					Log.w(TAG, "onImageAvailable: stream is closed");
					return;
				}

				int acquiredFrameCount = 0;
				try {
					Image nextImage = null;
					do {
						nextImage = reader.acquireNextImage();

						if (nextImage != null) {
							// If Mcf stops mid-drain, the current image is closed and the thrown
							// exception is caught below. This ends the loop, and any remaining
							// images stay in the reader.
							if(!Mcf.isStarted()){
								Log.w(TAG, "onImageAvailable: stream is not started");
								nextImage.close();
								throw new IllegalStateException("not started.");
							}

							if (VERBOSE) Log.d(TAG, "onImageAvailable: process image, id:" + mId + " cameraId:" + mCameraId);
							// On a non-zero result the image is closed right away; on success this
							// code does not close it.
							int errCode = native_stream_process_image(mId, mCameraId, mWidth, mHeight, mType.toInt(), mFormat.toInt(), nextImage);

							if (0 != errCode) {
								Log.w(TAG, "onImageAvailable: process image failure: " + errCode);
								nextImage.close();
							}

							// The counter is per callback: with three images queued, the third
							// raises it to 3, which exceeds 2 and logs.
							if (++acquiredFrameCount > MAX_ACQUIRED_INPUT_FRAME_NUM) {
								if (DEBUG) Log.d(TAG, "acquired input frame count reaches to " + acquiredFrameCount);
							}
						}
					} while (nextImage != null);
				}catch(IllegalStateException e) {
					// Also catches the IllegalStateException that acquireNextImage throws when too
					// many images are already acquired from the reader.
					Log.e(TAG, "onImageAvailable: failed with error: ", e);
				}
			}
		}
	}

	public enum StreamType {
		UNKNOWN,
		IR,
		FULL_PRIMARY,
		FULL_AUX,
		VIDEO_AUX,
		DEPTH;

		// stream type values passed to native code
		private static final int MCF_STREAM_TYPE_UNKNOWN = 0;
		private static final int MCF_STREAM_TYPE_IR = 1;
		private static final int MCF_STREAM_TYPE_FULL_PRIMARY = 2;
		private static final int MCF_STREAM_TYPE_FULL_AUX = 3;
		private static final int MCF_STREAM_TYPE_VIDEO_AUX = 4;
		private static final int MCF_STREAM_TYPE_DEPTH = 5;
		private static final int MCF_STREAM_TYPE_REPROCESS = 6;

		/**
		 * Each constant but UNKNOWN has its own code; UNKNOWN reaches default, logs and returns 0.
		 * The concatenation of this in that log calls the overridden toString, which logs a second
		 * error.
		 */
		public int toInt() {
			int mcfStreamType = MCF_STREAM_TYPE_IR; // use IR by default
			switch (this) {
				case IR:
					mcfStreamType = MCF_STREAM_TYPE_IR;
					break;
				case FULL_PRIMARY:
					mcfStreamType = MCF_STREAM_TYPE_FULL_PRIMARY;
					break;
				case FULL_AUX:
					mcfStreamType = MCF_STREAM_TYPE_FULL_AUX;
					break;
				case VIDEO_AUX:
					mcfStreamType = MCF_STREAM_TYPE_VIDEO_AUX;
					break;
				case DEPTH:
					mcfStreamType = MCF_STREAM_TYPE_DEPTH;
					break;
				default:
					Log.e(TAG, "Unknown StreamType : " + this);
					mcfStreamType = MCF_STREAM_TYPE_UNKNOWN;
					break;
			}
			return mcfStreamType;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			switch (this) {
				case IR:
					sb.append("IR");
					break;
				case FULL_PRIMARY:
					sb.append("FULL_PRIMARY");
					break;
				case FULL_AUX:
					sb.append("FULL_AUX");
					break;
				case VIDEO_AUX:
					sb.append("VIDEO_AUX");
					break;
				case DEPTH:
					sb.append("DEPTH");
					break;
				default:
					// name() is used instead of this, because concatenating this would call
					// toString again and recurse.
					Log.e(TAG, "Unknown StreamType : " + name());
					sb.append("UNKNOWN");
					break;
			}
			return sb.toString();
		}
	}

	public enum StreamFormat {
		UNKNOWN,
		RAW_SENSOR,
		YUV_420_888,
		RAW10,
		DEPTH16,
		DEPTH_POINT_CLOUD;

		// stream format values passed to native code
		private static final int MCF_STREAM_FORMAT_UNKNOWN = 0;
		private static final int MCF_STREAM_FORMAT_RAW_SENSOR = 1;
		private static final int MCF_STREAM_FORMAT_YUV_420_888 = 2;
		private static final int MCF_STREAM_FORMAT_RAW10 = 3;
		private static final int MCF_STREAM_FORMAT_DEPTH16 = 4;
		private static final int MCF_STREAM_FORMAT_DEPTH_POINT_CLOUD = 5;

		/**
		 * Mapped the same way as StreamType.toInt: DEPTH16 returns 4, and UNKNOWN returns 0 with
		 * an error logged.
		 */
		public int toInt() {
			int mcfStreamFormat = MCF_STREAM_FORMAT_RAW_SENSOR; // use RAW_SENSOR by default
			switch (this) {
				case RAW_SENSOR:
					mcfStreamFormat = MCF_STREAM_FORMAT_RAW_SENSOR;
					break;
				case YUV_420_888:
					mcfStreamFormat = MCF_STREAM_FORMAT_YUV_420_888;
					break;
				case RAW10:
					mcfStreamFormat = MCF_STREAM_FORMAT_RAW10;
					break;
				case DEPTH16:
					mcfStreamFormat = MCF_STREAM_FORMAT_DEPTH16;
					break;
				case DEPTH_POINT_CLOUD:
					mcfStreamFormat = MCF_STREAM_FORMAT_DEPTH_POINT_CLOUD;
					break;
				default:
					Log.e(TAG, "Unknown StreamFormat : " + this);
					mcfStreamFormat = MCF_STREAM_FORMAT_UNKNOWN;
			}
			return mcfStreamFormat;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			switch (this) {
				case RAW_SENSOR:
					sb.append("RAW_SENSOR");
					break;
				case YUV_420_888:
					sb.append("YUV_420_888");
					break;
				case RAW10:
					sb.append("RAW10");
					break;
				case DEPTH16:
					sb.append("DEPTH16");
					break;
				case DEPTH_POINT_CLOUD:
					sb.append("DEPTH_POINT_CLOUD");
					break;
				default:
					Log.e(TAG, "Unknown StreamFormat : " + name());
					sb.append("UNKNOWN");
					break;
			}
			return sb.toString();
		}
	}

	public enum StreamMode {
		UNKNOWN,
		NORMAL,
		DUAL,
		DUAL_DEPTH;

		// stream mode values passed to native code
		private static final int MCF_STREAM_MODE_UNKNOWN = 0;
		private static final int MCF_STREAM_MODE_NORMAL = 1;
		private static final int MCF_STREAM_MODE_DUAL = 2;
		private static final int MCF_STREAM_MODE_DUAL_DEPTH = 3;

		/**
		 * NORMAL, DUAL and DUAL_DEPTH give 1 to 3; UNKNOWN gives 0 and logs.
		 */
		public int toInt() {
			int mcfStreamMode = MCF_STREAM_MODE_NORMAL; // use NORMAL by default
			switch (this) {
				case NORMAL:
					mcfStreamMode = MCF_STREAM_MODE_NORMAL;
					break;
				case DUAL:
					mcfStreamMode = MCF_STREAM_MODE_DUAL;
					break;
				case DUAL_DEPTH:
					mcfStreamMode = MCF_STREAM_MODE_DUAL_DEPTH;
					break;
				default:
					mcfStreamMode = MCF_STREAM_MODE_UNKNOWN;
					Log.e(TAG, "Unknown StreamMode : " + this);
					break;
			}
			return mcfStreamMode;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			switch (this) {
				case NORMAL:
					sb.append("NORMAL");
					break;
				case DUAL:
					sb.append("DUAL");
					break;
				case DUAL_DEPTH:
					sb.append("DUAL_DEPTH");
					break;
				default:
					Log.e(TAG, "Unknown StreamMode : " + name());
					sb.append("UNKNOWN");
					break;
			}
			return sb.toString();
		}
	}

	/**
	 * Callers treat 0 as success and any other result as an error code.
	 */
	private static native int native_stream_open(int id, String cameraId, int width, int height, int bufferCount, int usage,
												int type, int format, int mode);
	private static native int native_stream_close(int id, String cameraId, int type);
	/**
	 * Receives the Image itself, along with the stream's stored size and type and format codes.
	 */
	private static native int native_stream_process_image(int id, String cameraId, int width, int height, int type,
												  int format, Image image);
}
