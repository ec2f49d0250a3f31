/*
 * Value holder for one video configuration built from a flat six-integer list. Its equals,
 * hashCode and toString cover all five fields, so instances compare by value and can serve as hash
 * keys.
 */
package com.motorola.camera;

import android.util.Size;

import java.util.List;
import java.util.Objects;

public class VideoConfigurationsInfo {
    // video size
    public Size mVideoSize;

    // MaxPreview FPS
    public int mMaxPreviewFps;

    // Video FPS
    public int mVideoFps;

    // Full FOV live shot
    public int mIsLiveShotSupported;

    // EIS capability
    public int mIsEisSupported;

    // srcData: width, height, max preview fps, video fps, live shot, EIS
    public VideoConfigurationsInfo(List<Integer> srcData) {
        // Requires at least six elements: a shorter list throws IndexOutOfBoundsException, and a
        // null element throws NullPointerException on unboxing.
        mVideoSize = new Size(srcData.get(0), srcData.get(1));
        mMaxPreviewFps = srcData.get(2);
        mVideoFps = srcData.get(3);
        mIsLiveShotSupported = srcData.get(4);
        mIsEisSupported = srcData.get(5);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;

        if (!(other instanceof VideoConfigurationsInfo))
            return false;

        VideoConfigurationsInfo data = (VideoConfigurationsInfo) other;
        // Objects.equals on the int fields boxes them, so it is a plain value comparison;
        // mVideoSize is compared with Size.equals.
        return ((Objects.equals(mVideoSize, data.mVideoSize)) &&
                (Objects.equals(mMaxPreviewFps, data.mMaxPreviewFps)) &&
                (Objects.equals(mVideoFps, data.mVideoFps)) &&
                (Objects.equals(mIsLiveShotSupported, data.mIsLiveShotSupported)) &&
                (Objects.equals(mIsEisSupported, data.mIsEisSupported)));
    }

    @Override
    public int hashCode() {
        final int sPrime = 42;
        final int sHash = 33;

        int hash = sHash;
        // Each step multiplies by 42 and adds a field, with int overflow wrapping silently. Equal
        // objects get equal hashes because the same fields feed equals, but mVideoSize must be
        // non-null here, unlike in equals.
        hash = hash*sPrime + mVideoSize.hashCode();
        hash = hash*sPrime + mMaxPreviewFps;
        hash = hash*sPrime + mVideoFps;
        hash = hash*sPrime + mIsLiveShotSupported;
        hash = hash*sPrime + mIsEisSupported;
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("videoConfigurationsInfo data: ");
        sb.append(" video size = ").append(mVideoSize.toString());
        sb.append(", maxPreviewFPS = ").append(mMaxPreviewFps);
        sb.append(", videoFPS = ").append(mVideoFps);
        sb.append(", isLiveShotSupported = ").append(mIsLiveShotSupported);
        sb.append(", isEisSupported = ").append(mIsEisSupported);
        return sb.toString();
    }
}
