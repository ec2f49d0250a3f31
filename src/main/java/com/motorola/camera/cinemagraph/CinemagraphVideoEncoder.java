/*
 * Encodes frames supplied by a listener into an H.264 track in an MPEG-4 file, using MediaCodec in
 * asynchronous callback mode. initialize picks and configures an AVC encoder, starts it and
 * creates the muxer; after that the codec drives all work through the callbacks. Each input buffer
 * is filled by the listener and stamped from a frame counter, and a buffer left empty ends the
 * stream. The muxer starts on the first output format change, encoded samples are written until
 * the end-of-stream flag arrives, and finish releases codec and muxer, deletes the file unless end
 * of stream was seen, and reports the result to the listener.
 */
package com.motorola.camera.cinemagraph;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.Util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class CinemagraphVideoEncoder extends MediaCodec.Callback {

    private static final String TAG = CinemagraphVideoEncoder.class.getSimpleName();

    /**
     * Track returned by addTrack in onOutputFormatChanged; -1 until then.
     */
    private int mTrackIndex;

    private MediaMuxer mMuxer;

    /**
     * Set once the format is known; output arriving while false aborts the encode through finish.
     */
    private boolean mMuxerStarted;

    private MediaCodec mEncoder;

    /**
     * Counts queued input buffers, the end-of-stream one included; it drives presentation
     * timestamps and is reset by initialize.
     */
    private int mFrameIndex;

    private CinemagraphVideoEncoderListener mListener;

    private final int mWidth;

    private final int mHeight;

    private final int mBitRate;

    private final int mFrameRate;

    /**
     * Sole success signal read by finish: while false the output file is deleted and failure is
     * reported.
     */
    private boolean mEndOfStreamReceived;

    private final String mOutputFileName;

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * MediaCodec timestamps are in microseconds.
     */
    private static final int SECOND_TO_USECOND = 1000 * 1000;

    CinemagraphVideoEncoder(int width, int height, int bitRate, int frameRate,
                            String outputFileName) {
        // Only a warning; encoding still proceeds with other sizes.
        if (width % 16 != 0 || height % 16 != 0) {
            Log.w(TAG, "constructor: width or height not multiple of 16");
        }
        if (Util.DEBUG) {
            Log.d(TAG, String.format(
                    "constructor: Resolution=%dx%d, Bitrate=%d, Frame rate=%d, "
                            + "outputFileName=%s", width, height, bitRate, frameRate,
                    outputFileName));
        }
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        mOutputFileName = outputFileName;
    }

    /**
     * Returns false if no encoder supports the size or if codec or muxer setup throws. On true the
     * codec is already started, so callbacks may begin before this returns.
     */
    public boolean initialize(@NonNull CinemagraphVideoEncoderListener listener) {
        mFrameIndex = 0;
        mListener = listener;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            // Null when no encoder accepts the mime type, width and height.
            MediaCodecInfo selectedCodec = getCodec(format);
            if (selectedCodec == null) {
                return false;
            }
            configureMediaFormat(format, selectedCodec);
            if (Util.DEBUG) {
                Log.d(TAG, "initialize: using codec: " + selectedCodec.getName()
                        + " with media format " + format);
            }
            mEncoder = MediaCodec.createByCodecName(selectedCodec.getName());
            // Asynchronous mode requires the callback before configure.
            mEncoder.setCallback(this);
            // No surface is given, so input comes only as byte buffers the listener fills.
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            mMuxer = new MediaMuxer(mOutputFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTrackIndex = -1;
            mMuxerStarted = false;
        } catch (IOException | MediaCodec.CodecException e) {
            Log.e(TAG, "Unable to initialize video encoder", e);
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onInputBufferAvailable(@NonNull MediaCodec codec, int inputBufferIndex) {
        if (Util.DEBUG) {
            Log.d(TAG, "onInputBufferAvailable: inputBufferIndex=" + inputBufferIndex);
        }
        ByteBuffer buffer = codec.getInputBuffer(inputBufferIndex);
        if (buffer == null) {
            Log.e(TAG, "onInputBufferAvailable, getInputBuffer returned null");
            return;
        }
        // The listener writes a frame at the buffer's position; the bytes queued are 0 up to the
        // resulting position.
        mListener.onFrameRequested(buffer);
        // Computed before mFrameIndex is incremented, so the first frame has timestamp 0.
        long presentationTimestamp = computePresentationTime();
        // A listener that writes nothing ends the stream: the empty buffer is queued with the
        // end-of-stream flag.
        boolean endOfStream = buffer.position() == 0;
        codec.queueInputBuffer(inputBufferIndex, 0, buffer.position(), presentationTimestamp,
                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        if (Util.DEBUG) {
            if (endOfStream) {
                Log.d(TAG, "onInputBufferAvailable: submitted end of stream frame.");
            } else {
                Log.d(TAG, "onInputBufferAvailable: submitted frame " + mFrameIndex
                        + " to encoder");
            }
        }
        mFrameIndex++;
    }

    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodec codec, int outputBufferIndex,
                                        @NonNull MediaCodec.BufferInfo info) {
        // Without a started muxer there is no track to write to, so the encode is abandoned as a
        // failure.
        if (!mMuxerStarted || mMuxer == null) {
            Log.e(TAG, "onOutputBufferAvailable: muxer hasn't started");
            finish();
            return;
        }
        ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
        if (outputBuffer == null) {
            return;
        }
        // Limits the buffer to the encoded bytes described by info, which writeSampleData reads.
        outputBuffer.position(info.offset);
        outputBuffer.limit(info.offset + info.size);
        if (Util.VERBOSE) {
            String frameInfo = "Flags: " + info.flags + " - Presentation time: "
                    + info.presentationTimeUs + " - Offset: " + info.offset + " - Size: "
                    + info.size;
            Log.v(TAG, "onOutputBufferAvailable: Received output frame. Info is: " + frameInfo);
        }
        // The end-of-stream buffer is neither written nor released; finish stops and releases the
        // codec instead.
        mEndOfStreamReceived = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (mEndOfStreamReceived) {
            finish();
        } else {
            mMuxer.writeSampleData(mTrackIndex, outputBuffer, info);
            // false because there is no surface to render to.
            codec.releaseOutputBuffer(outputBufferIndex, false);
        }
    }

    @Override
    public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
        Log.e(TAG, "onError: Codec error", e);
        // mEndOfStreamReceived is normally still false here, so the file is deleted and failure
        // reported.
        finish();
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
        // A started muxer accepts no new tracks, so a second format change cannot be handled.
        if (mMuxerStarted) {
            Log.w(TAG, "onOutputFormatChanged: Output format changed twice. Aborting.");
            finish();
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "onOutputFormatChanged: starting muxer");
            }
            // Samples can only be written after this, which is why onOutputBufferAvailable checks
            // mMuxerStarted.
            mTrackIndex = mMuxer.addTrack(format);
            mMuxer.start();
            mMuxerStarted = true;
        }
    }

    /**
     * Reached from end of stream, codec error, a repeated format change or output before the muxer
     * started. Fields are nulled after release so later checks skip them.
     */
    private void finish() {
        if (Util.DEBUG) {
            Log.d(TAG, "finish: releasing resources");
        }
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            mMuxer.release();
            mMuxer = null;
        }
        if (!mEndOfStreamReceived) {
            Log.w(TAG, "finish: Cinemagraph video generation failed");
            boolean result = new File(mOutputFileName).delete();
            if (!result) {
                Log.w(TAG, "finish: Unable to delete cinemagraph at " + mOutputFileName);
            }
        } else if (Util.DEBUG) {
            Log.d(TAG, "finish: Encoder finished with frame count: " + mFrameIndex);
        }
        mListener.onFinished(mEndOfStreamReceived);
    }

    @Nullable
    private static MediaCodecInfo getCodec(MediaFormat format) {
        String hardWare = Util.getHardWare();
        if (hardWare == null) {
            hardWare = "";
        }
        if (Util.DEBUG) {
            Log.d(TAG, String.format("getCodec: hardware:%s, mimeType:%s", hardWare, MIME_TYPE));
        }
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = list.getCodecInfos();
        MediaCodecInfo selectedCodec = null;
        MediaCodecInfo fallbackCodec = null;
        for (int i = 0; i < infos.length && selectedCodec == null; i++) {
            MediaCodecInfo info = infos[i];
            if (info.isEncoder()) {
                try {
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(
                            MIME_TYPE);
                    if (capabilities != null) {
                        // Checked before configureMediaFormat runs, so only mime type, width and
                        // height are tested.
                        if (capabilities.isFormatSupported(format)) {
                            if (info.getName().toLowerCase(Locale.ENGLISH).contains(hardWare)) {
                                selectedCodec = info;
                            } else {
                                fallbackCodec = info;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Codecs that don't support the MIME type throw IllegalArgumentException
                }
            }
        }
        if (selectedCodec == null) {
            selectedCodec = fallbackCodec;
        }
        return selectedCodec;
    }

    /**
     * The listener must fill input buffers in the YUV420 semi-planar layout set here. Key frames
     * come every second, with variable bitrate and High profile.
     */
    private void configureMediaFormat(MediaFormat format, MediaCodecInfo selectedCodec) {
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        format.setInteger(MediaFormat.KEY_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        // Level 0 is set when the encoder lists no High-profile entry.
        format.setInteger(MediaFormat.KEY_LEVEL, getProfileLevel(selectedCodec));
    }

    /**
     * Scans the encoder's profile and level pairs and keeps the numerically largest level among
     * High-profile entries; the AVC level constants grow with the level.
     */
    private int getProfileLevel(MediaCodecInfo selectedCodec) {
        int maxLevel = 0;
        MediaCodecInfo.CodecCapabilities capabilities =
                selectedCodec.getCapabilitiesForType(MIME_TYPE);
        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    && profileLevel.level > maxLevel) {
                maxLevel = profileLevel.level;
            }
        }
        return maxLevel;
    }

    /**
     * Example: frame 45 at 30 fps gives 1000000 * 45 / 30 = 1500000 microseconds. The product is
     * computed in long.
     */
    private long computePresentationTime() {
        // A frame rate of 0 makes this long division throw ArithmeticException.
        return (long) SECOND_TO_USECOND * mFrameIndex / mFrameRate;
    }
}
