/*
 * Holds one encoded media sample as a self-contained copy of its bytes plus the codec offset,
 * flags and presentation time, so it can be queued after the codec's buffer is reused. Instances
 * sort by presentation time for ordering in a queue.
 */
package com.motorola.camera.motionphoto;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class EncoderBuffer implements Comparable<EncoderBuffer> {
    private final long mPresentationTimeUs;
    private final int mOffset;
    private final int mSize;
    private final int mFlag;
    private final byte[] mBytes;

    /**
     * Copies all remaining bytes from the buffer's current position, which advances the source
     * buffer's position; a null buffer yields size 0 and no byte array.
     */
    public EncoderBuffer(ByteBuffer byteBuffer, int flag, int offSet, long presentationTimeUs) {
        if (byteBuffer == null) {
            mSize = 0;
            mBytes = null;
        } else {
            mSize = byteBuffer.remaining();
            mBytes = new byte[mSize];
            byteBuffer.get(mBytes, 0, mBytes.length);
        }
        mFlag = flag;
        mOffset = offSet;
        mPresentationTimeUs = presentationTimeUs;
    }

    /**
     * Fills the caller's BufferInfo with the stored values so one BufferInfo can be reused for
     * every sample written.
     */
    public ByteBuffer getByteBuffer(MediaCodec.BufferInfo bufferInfo) {
        bufferInfo.set(mOffset, mSize, mPresentationTimeUs, mFlag);
        return ByteBuffer.wrap(mBytes);
    }

    public long getPresentationTimeUs() {
        return mPresentationTimeUs;
    }

    public boolean isKeyFrame() {
        return (mFlag & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }

    /**
     * Orders ascending by presentation time; two samples with the same time compare as equal.
     */
    @Override
    public int compareTo(@NonNull EncoderBuffer obj) {
        if (mPresentationTimeUs == obj.getPresentationTimeUs()) {
            return 0;
        }
        return mPresentationTimeUs > obj.getPresentationTimeUs() ? 1 : -1;
    }

    @Override
    public String toString() {
        return "Flag:" + mFlag  + " Offset:" + mOffset + " Size:" + mSize + " TimeUs:" + mPresentationTimeUs
                    + " Bytes:" + (mBytes == null ? 0 : mBytes.length);
    }
}
