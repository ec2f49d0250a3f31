package com.motorola.camera;

import android.util.Size;

/**
 * What a mode asks of its preview stream when its session surfaces are created: the aspect ratio
 * the preview must match and, optionally, the largest size it is matched against (null when the
 * display size is the target).
 */
public class StreamRequest {
    public final float mRatio;
    public final Size mMaxSize;

    public StreamRequest(float ratio, Size maxSize) {
        mRatio = ratio;
        mMaxSize = maxSize;
    }

    @Override
    public String toString() {
        return "StreamRequest{ratio=" + mRatio + ", maxSize=" + mMaxSize + "}";
    }
}
