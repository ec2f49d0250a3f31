/*
 * Describes how a texture is sized: a layout type plus a width and height. Passing a width and
 * height means FIXED, a type alone leaves both at 0, and the copy constructor duplicates all
 * three. The size fields are public and can be changed after construction.
 */
package com.motorola.camera.ui.widgets.gl.textures;

public class LayoutBounds {
    enum Type {FIXED, MATCH_VIEW, WRAP_CONTENT}

    private Type mLayoutType;
    public int mHeight;
    public int mWidth;

    public LayoutBounds(int width, int height) {
        this(Type.FIXED, width, height);
    }

    public LayoutBounds(Type layoutType) {
        this(layoutType, 0, 0);
    }

    public LayoutBounds(LayoutBounds lbounds) {
        this(lbounds.mLayoutType, lbounds.mWidth, lbounds.mHeight);
    }

    private LayoutBounds(Type layoutType, int width, int height) {
        mLayoutType = layoutType;
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Type getType() {
        return mLayoutType;
    }

    @Override
    public String toString() {
        return "LayoutBounds{" +
                "mHeight=" + mHeight +
                ", mWidth=" + mWidth +
                ", mLayoutType=" + mLayoutType +
                '}';
    }

}
