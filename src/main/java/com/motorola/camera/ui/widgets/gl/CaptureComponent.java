package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.DisplayMetricsHelper;

/**
 * Base class for components that display a focus and shutter animation
 * at specified points.
 */
public abstract class CaptureComponent extends iGlComponent {

    // Pre-defined capture animation types
    public final static int CAP_ANIM_TYPE_SHUTTER = 0;
    /**
     * getAnimationType() always returns CAP_ANIM_TYPE_BLACK_BLINK.
     */
    protected final static int CAP_ANIM_TYPE_IND_SHUTTER = 1;
    protected final static int CAP_ANIM_TYPE_BLACK_BLINK = 2;

    // Animation kinds
    protected final static int FOCUS_ANIM = 1;
    protected final static int MULTI_SHOT_ANIM = 2;

    /**
     * Reused for every touch. It is reset to 0,0 when no animation is triggered.
     */
    private PointF mTouch = new PointF();

    // The optimal offset to make the animation appear properly on the touch point
    private static final float TOUCH_OFFSET_PCT = 0.65f;

    private DisplayMetrics mDisplayMetrics;
    protected AnimationTracker mAnimationTracker;

    protected CaptureComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mAnimationTracker = new AnimationTracker();

        mDisplayMetrics = DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance());
    }

    @Override
    public synchronized boolean onPreDraw(float[] viewProjectionMatrix,
            float[] transformTextureBuf, float[] transformVertexBuf) {
        mAnimationTracker.animationUpdate(viewProjectionMatrix);
        // Always returns false.
        return false;
    }

    /*
     * Applies a touch point offset to correct where the touch animation pops up on the screen.
     *
     * @param touchPoint The touch point on the screen (from android)
     * @param objectSize The size of the object to offset (controls padding on x,y bounds)
     * @return The offset touch point
     */
    protected PointF applyTouchOffset(PointF touchPoint, float objectSize) {
        // The copy leaves the caller's point unchanged. Only orientations 0, 90, 180 and 270 shift
        // it; any other value applies no shift.
        PointF offsetTouch = new PointF(touchPoint.x, touchPoint.y);

        // Offset the touch point, so the animation appears on the touch point
        switch (mOrientation) {
            case 0:
                offsetTouch.y += mDisplayMetrics.ydpi * TOUCH_OFFSET_PCT;
                break;
            case 90:
                offsetTouch.x -= mDisplayMetrics.xdpi * TOUCH_OFFSET_PCT;
                break;
            case 180:
                offsetTouch.y -= mDisplayMetrics.ydpi * TOUCH_OFFSET_PCT;
                break;
            case 270:
                offsetTouch.x += mDisplayMetrics.xdpi * TOUCH_OFFSET_PCT;
                break;
            default:
                break;
        }

        // Clamping keeps the object inside the preview. For example, width 1080 and objectSize 100
        // limit x to -440..440. The lower y bound is also raised by the TSB offset.
        float xPadding = mViewSize.width / 2f;
        float yPadding = mViewSize.height / 2f;
        // Ensure object is not visible outside of preview area
        offsetTouch.x = Math.min(xPadding - objectSize, Math.max(-xPadding + objectSize, offsetTouch.x));
        offsetTouch.y = Math.min(yPadding - objectSize, Math.max(-yPadding + objectSize + mRenderer.getTsbOffsetBasedOnOrientation().y, offsetTouch.y));

        return offsetTouch;
    }

    /**
     * Sets the animation location in OpenGl coordinates given a touch point
     * in android coordinates. The position is picked up in the onPreDraw method
     * called by the GLView when rendering.
     *
     * @param touch the android coordinates (top left is 0,0)
     * @param textureArray the textures to translate to the touch location
     */
    protected synchronized void setTouchLocation(PointF touch, Texture[] textureArray) {
        if (!isTexInitialized()) {
            return;
        }

        // A visible first texture means an animation is already showing, so the new touch is
        // ignored.
        if (textureArray == null || textureArray.length == 0 ||
                textureArray[0].isVisible() || mViewSize == null || touch == null) {
            // If the first texture is visible or input is missing, trigger no animation and reset data
            mTouch.x = 0;
            mTouch.y = 0;
            return;
        }

        boolean isDtfeTouch = SettingsManager.get(SettingsManager.DTFE).getValue();
        MeteringRectangle[] mrs = (MeteringRectangle[])SettingsManager.get(
                SettingsManager.ROI).getValue();
        // Without metering regions the animation falls back to the centre.
        if (mrs == null || mrs.length == 0) {
            isDtfeTouch = false;
        }
        // This converts top-left Android coordinates to centred GL coordinates with y flipped. On
        // a 1080x1920 view, touch (0,0) maps to (-540, 960) and (540,960) maps to (0,0).
        mTouch.x = isDtfeTouch ? touch.x - (mViewSize.width / 2f) : 0;

        // If it is not a 16:9 aspect ratio, then it has a TSB that needs to be accounted for
        mTouch.y = isDtfeTouch ? -touch.y + (mViewSize.height / 2f) :
                0 + mRenderer.getTsbOffsetIfNotWideScreen();

        for (Texture aTextureArray : textureArray) {
            aTextureArray.setTranslation(mTouch.x, mTouch.y, 0);
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "dtfe: " + touch + " mapped to: " + mTouch);
        }
    }

    /**
     * Returns the animation type.
     *
     * @return the capture animation type
     */
    protected static int getAnimationType() {
        return CAP_ANIM_TYPE_BLACK_BLINK;
    }
}
