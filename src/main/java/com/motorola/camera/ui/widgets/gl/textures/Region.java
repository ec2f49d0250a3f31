package com.motorola.camera.ui.widgets.gl.textures;

/**
 * Four distances, one for each side (left, top, right, bottom): a padding in dp, or the
 * stretchable part of a nine-patch as fractions of its size.
 */
public class Region {
    public final float mLeft;
    public final float mTop;
    public final float mRight;
    public final float mBottom;

    public Region() {
        this(0f, 0f, 0f, 0f);
    }

    public Region(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public Region(Region other) {
        this(other.mLeft, other.mTop, other.mRight, other.mBottom);
    }

    /** @return this region in pixels, for a region in dp */
    public Region adjustForDensity(float density) {
        return new Region(mLeft * density, mTop * density, mRight * density, mBottom * density);
    }

    @Override
    public String toString() {
        return "Region(" + mLeft + ", " + mTop + ", " + mRight + ", " + mBottom + ")";
    }
}
