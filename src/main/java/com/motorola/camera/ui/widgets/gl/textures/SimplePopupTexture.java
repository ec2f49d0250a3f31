/*
 * Draws a speech-bubble popup from two child textures, a rounded-rectangle background and a
 * triangular arrow. setViewSize and setArrowDirection store their input and call layout, which
 * sizes the background to the view and places the arrow outside the chosen edge. layout reads
 * mViewSize, so a view size must be set before the arrow direction. onDraw folds this texture's
 * model matrix into the view-projection matrix once and hands the result to both children. Alpha
 * and GL loading are forwarded to both children.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SimplePopupTexture extends Texture {
    /**
     * Each direction holds whether the arrow shows, its rotation in degrees about z, and a unit
     * offset (x, y) that picks the edge the arrow sits on, with y positive toward TOP.
     */
    public enum ArrowDirection {
        NONE(false, 0, 0, 0),
        TOP(true, 0, 0, 1),
        LEFT(true, 90, -1, 0),
        BOTTOM(true, 180, 0, -1),
        RIGHT(true, 270, 1, 0);

        private final float mX;
        private final float mY;
        private final float mRotation;
        private final boolean mVisibility;

        ArrowDirection(boolean visibility, float rotation, float x, float y) {
            mVisibility = visibility;
            mRotation = rotation;
            mX = x;
            mY = y;
        }
    }

    protected ArrowDirection mArrowDirection;
    private float mArrowPosition;
    protected float mDensity;
    protected PreviewSize mViewSize;
    private float mRadius;
    private float mArrowThickness;
    private final RoundedRectangleTexture mBackgroundTexture;
    private final TriangleTexture mArrowTexture;
    protected boolean mIsBubbleVisible;

    protected SimplePopupTexture(iRenderer renderer, int backgroundColor, float radius, float arrowThickness) {
        super(renderer);
        mArrowDirection = ArrowDirection.NONE;
        mDensity = renderer.getSurfaceDensity();
        mRadius = radius;
        mArrowThickness = arrowThickness;
        mIsBubbleVisible = true;
        mBackgroundTexture = new RoundedRectangleTexture(mRenderer, backgroundColor, false, 0);
        mArrowTexture = new TriangleTexture(mRenderer, backgroundColor, false);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    @Override
    public synchronized void loadTexture() {
        mBackgroundTexture.loadTexture();
        mArrowTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        mArrowTexture.unloadTexture();
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        // Rotates the whole popup about z. getRect uses this rotation to decide whether width and
        // height swap.
        setPreRotation(orientation, 0, 0, 1);
    }

    public void setViewSize(PreviewSize s) {
        mViewSize = s;
        layout();
    }

    protected void layout() {
        float rectHalfWidth = mViewSize.width / 2.0f;
        float rectHalfHeight = mViewSize.height / 2.0f;
        // Arrow thickness is in density-independent units; for example, thickness 4 at density 2
        // gives a halfArrowSize of 4 pixels.
        float halfArrowSize = (mArrowThickness * mDensity) / 2;

        // The background is scaled by half sizes, so it ends up view-sized only if its unit shape
        // spans -1..1. The radius is then given as a fraction of the resulting scaled width.
        mBackgroundTexture.setPostScale(rectHalfWidth, rectHalfHeight, 1);
        mBackgroundTexture.setRadius((mRadius * 2.0f * mDensity) / mBackgroundTexture.getScaledWidth());

        mArrowTexture.setVisibility(mArrowDirection.mVisibility);
        mArrowTexture.setPreScale(2.0f * halfArrowSize, halfArrowSize, 1);
        mArrowTexture.setPreRotation(mArrowDirection.mRotation, 0, 0, 1);

        // Pushes the arrow just past the chosen edge along its axis and slides it by
        // mArrowPosition along that edge. For a 200x100 view with halfArrowSize 4, TOP gives
        // (arrowPosition, 54) and LEFT gives (-104, arrowPosition). NONE gives (0, 0), and the
        // arrow is hidden.
        mArrowTexture.setPostTranslation(
                mArrowDirection.mX * (rectHalfWidth + halfArrowSize)
                        + Math.abs(mArrowDirection.mY) * mArrowPosition,
                mArrowDirection.mY * (rectHalfHeight + halfArrowSize)
                        + Math.abs(mArrowDirection.mX) * mArrowPosition, 0);
    }

    public void setArrowDirection(ArrowDirection arrowDirection, float arrowPosition) {
        mArrowDirection = arrowDirection;
        mArrowPosition = arrowPosition;
        layout();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mBackgroundTexture.setAlpha(mAlpha);
        mArrowTexture.setAlpha(mAlpha);
    }

    @Override
    protected void onDraw(float[] viewProjectionMatrix, float[] transformationMatrix) {
        // Both children draw with mMvpMatrix, so it must be filled first. The arrow draws even
        // when the bubble is hidden, subject only to its own visibility.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);
        if (mIsBubbleVisible) {
            mBackgroundTexture.draw(mMvpMatrix, transformationMatrix);
        }
        mArrowTexture.draw(mMvpMatrix, transformationMatrix);
    }

    @Override
    public PointF getLayoutSize() {
        PointF size = new PointF();
        // Without a view size, this returns (0, 0).
        if (mViewSize != null) {
            size.set(mViewSize.width, mViewSize.height);
        }
        return size;
    }

    @Override
    public synchronized RectWrapper getRect() {
        Vector3F translation = getPostTranslation();
        Rotation rotation = getPreRotation();
        PointF size = getLayoutSize();
        // At a pre-rotation other than 0 or 180 the on-screen width is the layout height; for
        // example, a 200x100 popup at 90 gives half sizes 50 and 100. Top is y plus half the
        // height, so y grows upward.
        float rotatedHalfWidth = ((rotation.mRot != 0 && rotation.mRot != 180f)
                ? size.y
                : size.x) / 2f;
        float rotatedHalfHeight = ((rotation.mRot != 0 && rotation.mRot != 180f)
                ? size.x
                : size.y) / 2f;
        return new RectWrapper(
                translation.x - rotatedHalfWidth,
                translation.y + rotatedHalfHeight,
                translation.x + rotatedHalfWidth,
                translation.y - rotatedHalfHeight);
    }

    public float getWidth() {
        float posX = 0;
        // Adds the arrow depth only along the axis it sticks out of. For example, width 200 with
        // LEFT, thickness 4 and density 2 gives 208.
        if (mArrowDirection == ArrowDirection.LEFT
                || mArrowDirection == ArrowDirection.RIGHT) {
            posX += mArrowThickness;
        }
        return mViewSize.width + posX * mDensity;
    }

    public float getHeight() {
        float posY = 0;
        if (mArrowDirection == ArrowDirection.TOP
                || mArrowDirection == ArrowDirection.BOTTOM) {
            posY += mArrowThickness;
        }
        return mViewSize.height + posY * mDensity;
    }

    /**
     * Hides only the background here; the arrow keeps drawing.
     */
    public void setBubbleVisible(boolean isBubbleVisible) {
        mIsBubbleVisible = isBubbleVisible;
    }
}
