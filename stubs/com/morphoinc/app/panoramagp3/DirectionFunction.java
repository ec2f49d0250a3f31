/*
 * Stand-in for com.morphoinc.app.panoramagp3.DirectionFunction of the vendor's PanoramaGP3 SDK (no
 * registry serves it): the sweep direction of a panorama and the size of its preview strip, the
 * output size shrunk by the scale. Directions 0 and 1 are horizontal, 2 and 3 vertical.
 */
package com.morphoinc.app.panoramagp3;

import android.util.Size;

public abstract class DirectionFunction {
    protected final int mInputWidth;
    protected final int mInputHeight;
    protected final int mMaxWidth;
    protected final int mMaxHeight;
    protected final int mScale;
    protected final int mRotation;

    protected DirectionFunction(int inputWidth, int inputHeight, int maxWidth, int maxHeight,
            int scale, int rotation) {
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mScale = Math.max(1, scale);
        mRotation = rotation;
    }

    public abstract int getDirection();

    public Size getPreviewSize() {
        return new Size(mMaxWidth / mScale, mMaxHeight / mScale);
    }
}
