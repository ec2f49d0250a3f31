/*
 * Encodes camera Image frames into H.264 (video/avc) with a hardware encoder chosen by the
 * device's hardware name, and hands the encoded output to an EncoderListener. The constructor
 * builds the format, creates a single-thread drain executor and starts the codec. Callers then
 * push frames through fillEncoder, which queues each frame as an input buffer and schedules
 * drainEncoder on that executor to pull out the ready output buffers. stopEncoding queues codec
 * teardown behind any pending drains. The codec, the frame counter and the executor are shared
 * between the caller's thread and the drain thread.
 */
package com.motorola.camera.motionphoto;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.mcf.MotUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoEncoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();

    private static final String MIME_TYPE_VIDEO = "video/avc";
    private static final String THREAD_NAME = "motion_photo_encoder";
    /**
     * One thread, so drain passes and the final teardown run one at a time, in submission order.
     */
    private static final int POOL_SIZE = 1;
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so the encoder makes its own sync frames about once a
     * second; checkKeyFrameRefresh requests more on top of these.
     */
    private static final int IFRAME_INTERVAL = 1;
    private static final int IFRAME_PER_SECOND = 3;
    private static final boolean DEBUG_TIMINGS = false;

    private ExecutorService mDrainExecutor;
    private MediaFormat mMediaFormat;
    private MediaCodec mMediaCodec;
    private EncoderListener mEncodeListener;
    /**
     * Counts output buffers released since the codec started; startMediaCodec resets it and
     * checkKeyFrameRefresh reads it.
     */
    private int mFrameCount;
    private int mFrameRate;

    public VideoEncoder(int width, int height, int bitRate, int frameRate,
            EncoderListener encodeListener) {
        this.mEncodeListener = encodeListener;
        initEncoder(width, height, bitRate, frameRate);
    }

    /**
     * Order matters: configure in startMediaCodec needs the format from prepareEncoder. A codec
     * failure there leaves mMediaCodec null, so later frames are dropped. A RuntimeException from
     * selectCodec, reached through getProfileLevel inside prepareEncoder, is not caught and
     * escapes the constructor.
     */
    private synchronized void initEncoder(int width, int height, int bitRate, int frameRate) {
        prepareEncoder(width, height, bitRate, frameRate);
        initDrainEncoderExecutor();
        startMediaCodec();
    }

    private void initDrainEncoderExecutor() {
        // if we don't already have a drain executor, make one
        if (mDrainExecutor == null) {
            mDrainExecutor = Executors.newFixedThreadPool(POOL_SIZE,
                                                        r -> new Thread(r, THREAD_NAME));
        }
    }

    private void prepareEncoder(int width, int height, int bitRate, int frameRate) {
        if (Util.DEBUG) {
            Log.d(TAG, "Prepare video encoder");
        }
        mMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE_VIDEO, width, height);
        mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mFrameRate = frameRate;
        mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Input frames are described as semiplanar YUV 4:2:0 with full-range BT.601 colour.
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
        mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mMediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        mMediaFormat.setInteger(MediaFormat.KEY_PROFILE,MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        // The level is the highest one the selected encoder reports.
        mMediaFormat.setInteger(MediaFormat.KEY_LEVEL, getProfileLevel(MIME_TYPE_VIDEO));
        if (Util.DEBUG) {
            Log.d(TAG, "MediaFormat" + mMediaFormat);
        }
    }

    private void startMediaCodec() {
        try {
            MediaCodecInfo encoderInfo = selectCodec(MIME_TYPE_VIDEO);
            // Creates, by name, the same codec that getProfileLevel queried, so the level in the
            // format belongs to this encoder.
            mMediaCodec = MediaCodec.createByCodecName(encoderInfo.getName());
            // No surface is passed, so input arrives only through the ByteBuffers that fillEncoder
            // fills.
            mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mFrameCount = 0;
            mMediaCodec.start();
            if (Util.DEBUG) {
                Log.d(TAG, "MediaCodec started");
            }
        } catch (Exception e) {
            // configure or start can fail after the codec was created, so it is released before
            // being dropped.
            if (mMediaCodec != null) {
                mMediaCodec.release();
            }
            mMediaCodec = null;
            Log.e(TAG, "Can't create MediaCodec by codec " + MIME_TYPE_VIDEO, e);
        }
    }

    /**
     * Returns the first encoder in MediaCodecList order whose lower-cased name contains the string
     * from Util.getHardWare and that lists the MIME type, compared case-insensitively. Throws if
     * no codec matches.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        String hardWare = Util.getHardWare();
        if (Util.DEBUG) {
            Log.d(TAG, String.format("selectCodec hardWare:%s, mimeType:%s", hardWare, mimeType));
        }
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            if (!codecInfo.getName().toLowerCase(Locale.ENGLISH).contains(hardWare)) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        throw new RuntimeException(String.format("Can't find codec to support hardWare:%s mineType:%s",hardWare, mimeType));
    }

    /**
     * Scans every profile/level pair the encoder reports, across all profiles and not only High,
     * and returns the largest level constant. An empty list gives 0. Calls selectCodec again, so
     * it throws under the same conditions.
     */
    private int getProfileLevel(String mimeType) {
        MediaCodecInfo info = selectCodec(mimeType);
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mimeType);
        MediaCodecInfo.CodecProfileLevel[] profileLevels = caps.profileLevels;
        int profileLevel = 0;
        for (MediaCodecInfo.CodecProfileLevel eProfileLevel :profileLevels) {
            if (eProfileLevel.level > profileLevel) {
                profileLevel = eProfileLevel.level;
            }
        }
        if (Util.DEBUG) Log.d(TAG, "profileLevel:" + profileLevel);
        return profileLevel;
    }

    /**
     * Called once per frame. The image is closed on every path, so the caller must not use it
     * afterwards. A frame is dropped when the encoder was stopped, failed to start, or has no free
     * input buffer.
     */
    public synchronized void fillEncoder(Image image) {
        if (mDrainExecutor == null || mDrainExecutor.isTerminated() || mMediaCodec == null) {
            image.close();
            return;
        }
        // Find available index to input buffer
        int inputBufferId = mMediaCodec.dequeueInputBuffer(0);
        // input buffer not available
        if (inputBufferId < 0) {
            Log.w(TAG, "Failed to get empty input buffer to send to encoder");
            image.close();
            return;
        }
        ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
        int size = MotUtil.copyImageToByteBuffer(image, inputBuffer, true);
        // Image timestamps are in nanoseconds and presentation times in microseconds; for example,
        // 2,000,000,000 ns becomes 2,000,000 us.
        long time = (image.getTimestamp() / 1000);
        // The pixels have already been copied by this point, so the image can be released before
        // the buffer is queued.
        image.close();
        mMediaCodec.queueInputBuffer(inputBufferId, 0, size, time, 0);
        // Each queued frame schedules one drain pass, and a pass may find several outputs or none.
        if (!mDrainExecutor.isTerminated()) {
            mDrainExecutor.submit(() -> drainEncoder());
        }
    }

    /**
     * Runs on the drain thread. Loops without waiting until the codec reports no more output
     * (TRY_AGAIN_LATER) or an end-of-stream buffer arrives, and forwards each data buffer to the
     * listener.
     */
    private void drainEncoder() {
        if (mMediaCodec == null) {
            return;
        }
        while (true) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int status = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            // The output format arrives before the first data buffer, and the listener receives it
            // through onFormatChanged.
            if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (Util.DEBUG) {
                    Log.d(TAG, "MediaFormat changed received");
                }
                MediaFormat mediaFormat = mMediaCodec.getOutputFormat();
                if (mEncodeListener != null) {
                    mEncodeListener.onFormatChanged(mediaFormat);
                }
                continue;
            }
            // Any other negative value is a status code, not a buffer index, so it is skipped.
            if (status < 0) {
                if (Util.DEBUG) Log.d(TAG, "Status is less than Zero");
                continue;
            }
            ByteBuffer encodedData = mMediaCodec.getOutputBuffer(status);
            if (encodedData == null) {
                throw new RuntimeException("OutputBuffer was null");
            }
            // Check if we received codec config info and ignore if we have
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }
            // Check if we received some data and if us send it
            if (bufferInfo.size != 0) {
                ((Buffer) encodedData).position(bufferInfo.offset);
                ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                if (mEncodeListener != null) {
                    mEncodeListener.onDataChanged(new EncoderBuffer(encodedData, bufferInfo.flags,
                                bufferInfo.offset, bufferInfo.presentationTimeUs));
                }
            }
            // Release output buffer to continue
            mMediaCodec.releaseOutputBuffer(status, false);
            checkKeyFrameRefresh();
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break; // out of while
            }
        }
    }

    /**
     * Counts each released output buffer, config buffers included, and requests an immediate sync
     * frame every frameRate / IFRAME_PER_SECOND buffers. At 30 fps that is every 10 buffers, or
     * about three key frames a second.
     */
    private void checkKeyFrameRefresh() {
        mFrameCount++;
        if (mFrameCount % (mFrameRate / IFRAME_PER_SECOND) == 0) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mMediaCodec.setParameters(params);
        }
    }

    /**
     * Teardown is queued on the drain executor, so it runs after drain passes that were already
     * submitted. shutdown lets those passes finish, and clearing the field makes later fillEncoder
     * calls drop their frames. With no executor, the codec is torn down at once.
     */
    public synchronized void stopEncoding() {
        if (mDrainExecutor != null) {
            mDrainExecutor.submit(() -> deinitEncoder());
            mDrainExecutor.shutdown();
            mDrainExecutor = null;
        } else {
            deinitEncoder();
        }
    }

    /**
     * Clearing mMediaCodec makes later drainEncoder and fillEncoder calls return early, and a
     * second call here does nothing.
     */
    private void deinitEncoder() {
        if (mMediaCodec != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "MediaCodec stopped/released");
            }
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }
}
