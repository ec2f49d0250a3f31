/*
 * Draws the region-of-interest indicator as two child ResourceTextures: the ROI frame, and a lock
 * badge that is shown only while focus/exposure is locked. Touch events from the base Texture are
 * turned into ROI rectangles centred on the touch point. Each rectangle is clamped to the
 * callback's touch boundary and applied as this texture's post translation, and the result is
 * reported through a weakly held RoiCallback. Lens and activity state pick the frame resource, and
 * an AnimationTracker drives the scale, rotation and fade animations that onPreDraw advances each
 * frame. Exposure-slider moves are turned into absolute compensation values and posted to the main
 * looper, where they are dispatched as renderer triggers.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.trig.TrigHelper;

import java.lang.ref.WeakReference;

/**
 * Texture that draws the ROI (region of interest) indicator.
 */
public class RoiTexture extends Texture implements CurvedSliderTexture.SliderCallback {
    @SuppressWarnings("unused")
    private static final String TAG = "RoiTexture";

    /**
     * Durations are in milliseconds and are handed to the animation constructors below.
     */
    private static final long ENABLE_ANIM_DURATION = 200L;
    private static final long ROTATE_ANIM_DURATION = 300L;
    private static final long SCALE_ANIM_DURATION = 200L;

    /**
     * True while a drag is in progress; single tap and long press are ignored while it is set.
     */
    private boolean mActiveDrag;
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Both children are created in the constructor and drawn with this texture's MVP matrix, so
     * they follow its translation and rotation.
     */
    protected ResourceTexture mRoiTex;
    protected ResourceTexture mLockTex;

    /**
     * Last rect passed to setRoiRect; stays null until the first position change or drag.
     */
    protected RectWrapper mRectRoi;
    /**
     * Must be set through updateScreenSize before a frame is drawn with a live callback, because
     * onDraw reads its height for the scissor box.
     */
    protected PreviewSize mViewSize;
    private boolean mLensMoving;
    private boolean mInFocus;
    private boolean mRoiActive;
    /**
     * Cleared by cancelTouch without changing the lock badge's visibility.
     */
    private boolean mLocked;
    private boolean mLongPress;
    private iGlComponent mGlComponent;
    /**
     * The handler treats every message other than EXPOSURE_SET_MSG as the exit message, so
     * EXPOSURE_DONE_MSG needs no separate branch.
     */
    private static final int EXPOSURE_SET_MSG = 1;
    private static final int EXPOSURE_DONE_MSG = 3;
    /**
     * Runs on the main looper, so exposure triggers are dispatched on the main thread whichever
     * thread calls onSlide.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != EXPOSURE_SET_MSG) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXP_COMP_EXIT, new Bundle()));
            } else {
                Bundle values = new Bundle();
                values.putInt("VALUE", msg.arg1);
                // msg.obj is always the Boolean finalSliding flag set in onSlide; the cast would
                // fail for any other object.
                values.putBoolean("ENABLE", (Boolean)msg.obj);
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXP_COMP, values));
            }
            return true;
        }
    });

    /**
     * Held weakly so this texture does not keep the callback alive; every use re-reads it and
     * skips the work when it has been collected.
     */
    private WeakReference<RoiCallback> mRoiCallback = new WeakReference<RoiCallback>(null);

    public interface RoiCallback {
        public void onDown();
        public void onSingleTap(PointF location);
        public void onDrag(boolean active, Vector3F windowLocation);
        public void onRoiUpdate(Vector3F location);
        public void onLongPress(boolean isDown, PointF windowLocation);
        public RectWrapper getTouchBoundaryRect();
    }

    @Override
    protected void onChangePosition(PointF windowLocation) {
        // The layout size comes from mRoiTex, so the rect has the size of the ROI frame resource.
        PointF layoutSize = getLayoutSize();
        float halfWidth = layoutSize.x / 2;
        float halfHeight = layoutSize.y / 2;

        // The y axis points up here, so top is centre plus half height and bottom is centre minus
        // half height.
        RectWrapper rect = new RectWrapper(
                windowLocation.x - halfWidth,  //left
                windowLocation.y + halfHeight, //top
                windowLocation.x + halfWidth,  //right
                windowLocation.y - halfHeight  //bottom
                );

        limitRectToBoundary(rect);
        setRoiRect(rect);
        // Each repositioning restarts a scale-in from half size to full size.
        applyScaleAnimation();
    }

    @Override
    protected void onTouchDown(PointF windowLocation, long timeMillis) {
        RoiCallback callback = mRoiCallback.get();
        if (callback == null) {
            return;
        }
        callback.onDown();
    }

    @Override
    protected void onSingleTap(PointF windowLocation, long downTimeMillis, long timeMillis) {
        if (mActiveDrag) {
            // does not perform tap capture
            return;
        }
        RoiCallback callback = mRoiCallback.get();
        if (callback == null) {
            return;
        }
        callback.onSingleTap(windowLocation);
    }

    @Override
    protected void onLongPress(boolean isDown, PointF windowLocation, long downTimeMillis, long timeMillis) {
        if (mActiveDrag) {
            // does not perform long click capture
            return;
        }

        // Long press is ignored while the ROI is active on TTF5S retrigger
        // capable devices.
        if (SettingsHelper.isTtf5sRetriggerSupported() && isRoiActive()) {
            return;
        }

        // Records the press state only when the press is not ignored above, so isLongPress keeps
        // its old value for ignored presses.
        mLongPress = isDown;
        RoiCallback callback = mRoiCallback.get();
        if (callback == null) {
            return;
        }
        callback.onLongPress(isDown, windowLocation);
    }

    @Override
    protected void onDrag(boolean active, PointF downWindowLocation, PointF windowLocation,
            Vector3F location, long downTimeMillis, long timeMillis, boolean isDragActive) {
        // Dragging is handled only for capture action 0 or while the ROI is active.
        if ((SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue()
                == 0) || mRoiActive) {

            // Only the first active event of a new drag activates the ROI; later events leave
            // mRoiActive as it is.
            if (active && !mActiveDrag && !mRoiActive) {
                // Activate the region of interest on drag start
                setRoiActive(true);
            }

            RectWrapper rect;

            if (active) {
                PointF layoutSize = getLayoutSize();
                float halfWidth = layoutSize.x / 2;
                float halfHeight = layoutSize.y / 2;

                rect = new RectWrapper(
                        location.x - halfWidth,  //left
                        location.y + halfHeight, //top
                        location.x + halfWidth,  //right
                        location.y - halfHeight  //bottom
                        );

                limitRectToBoundary(rect);
                setRoiRect(rect);
                mActiveDrag = true;
            } else {
                // On release no new location is applied, so the reported centre is the one derived
                // from the current post translation.
                rect = getRect();
            }

            // The release event still reaches the callback because mActiveDrag is still true;
            // setting it to active then clears it, so one release is reported once.
            if (active || mActiveDrag) {
                RoiCallback callback = mRoiCallback.get();
                if (callback != null) {
                    callback.onDrag(active, new Vector3F(rect.centerX(), rect.centerY(), 0));
                }
                mActiveDrag = active;
            }
        }
    }

    /**
     * Limit the rect to get movement/scaled position to remain within the given
     * boundary.
     *
     * @param rectWrapper rect to be moved inside the touch boundary
     */
    private void limitRectToBoundary(RectWrapper rectWrapper) {
        // These defaults make the rect stay where it is on an axis that needs no correction.
        float newLeft = rectWrapper.mRectF.left;
        float newTop = rectWrapper.mRectF.top;

        // With no callback or no boundary the rect is left unclamped.
        RoiCallback callback = mRoiCallback.get();
        if (callback == null) {
            return;
        }

        RectWrapper boundaryRectWrapper = callback.getTouchBoundaryRect();
        if (boundaryRectWrapper == null) {
            return;
        }
        // The rect's centre may reach the boundary edge but not cross it. Example: boundary left
        // 0, rect width 100, rect left -80; since -50 > -80, newLeft becomes -50 and the centre
        // sits at 0.
        if (boundaryRectWrapper.mRectF.left
                - rectWrapper.width() / 2 > rectWrapper.mRectF.left) {
            // Out of left boundary
            newLeft = boundaryRectWrapper.mRectF.left - rectWrapper.width() / 2;

        } else if (boundaryRectWrapper.mRectF.right
                + rectWrapper.width() / 2 < rectWrapper.mRectF.right) {
            // Out of right boundary
            newLeft = boundaryRectWrapper.mRectF.right - rectWrapper.width() / 2;
        }

        // Top is the larger y. Example: boundary top 800, height 100, rect top 870 > 850 gives
        // newTop 850 (centre 800); boundary bottom 0, rect bottom -80 < -50 gives newTop 50
        // (centre 0).
        if (boundaryRectWrapper.mRectF.top
                + rectWrapper.height() / 2 < rectWrapper.mRectF.top) {
            // Out of top boundary
            newTop = boundaryRectWrapper.mRectF.top + rectWrapper.height() / 2;

        } else if (boundaryRectWrapper.mRectF.bottom
                - rectWrapper.height() / 2 > rectWrapper.mRectF.bottom) {
            // Out of bottom boundary
            newTop = boundaryRectWrapper.mRectF.bottom + rectWrapper.height() / 2;
        }

        // Only one horizontal and one vertical correction is made, and the width and height are
        // kept.
        rectWrapper.offsetTo(newLeft, newTop);
    }

    public RoiTexture(iRenderer renderer, RoiCallback touchCallback, iGlComponent glComponent) {
        super(renderer);
        mRoiCallback = new WeakReference<RoiCallback>(touchCallback);
        mGlComponent = glComponent;
        // The starting frame resource id is the one setResources picks for an inactive ROI that is
        // not in focus.
        mRoiTex = new ResourceTexture(mRenderer, 31);
        mLockTex = new ResourceTexture(mRenderer, 109);
    }

    /**
     * Set the region of interest rect
     *
     * @param rect new region of interest
     */
    synchronized public void setRoiRect(RectWrapper rect) {
        mRectRoi = rect;
        // The ROI position lives only in the post translation; getRect rebuilds the rect from it.
        setPostTranslation(mRectRoi.centerX(), mRectRoi.centerY(), 0);

        RoiCallback callback = mRoiCallback.get();
        if (callback != null) {
            callback.onRoiUpdate(new Vector3F(rect.centerX(), rect.centerY(), 0));
        }
    }

    synchronized public RectWrapper getRoiRect() {
        return mRectRoi;
    }

    @Override
    public void loadTexture() {
        // Children are loaded before the lock is positioned, because getLayoutSize delegates to
        // mRoiTex.
        mRoiTex.loadTexture();
        mLockTex.loadTexture();
        mLockTex.setVisibility(false);
        // The lock badge is placed by TrigHelper.getPosition around the origin, at half the
        // frame's width and an angle of 225.
        PointF ccLockPos = TrigHelper.getPosition(new PointF(0, 0), getLayoutSize().x / 2,
                225.0f);
        mLockTex.setPostTranslation(ccLockPos.x, ccLockPos.y, 0.0f);
        // Enables dragging, tapping and long press on this texture, with long press firing after
        // LONG_PRESS_TIMEOUT (1000 ms).
        setDraggable(true);
        setClickable(true);
        setLongClickable(true);
        mTouchBehavior.setLongPressTimeout(LONG_PRESS_TIMEOUT);
        // Resetting the lens flags does not call setResources, so the frame resource already set
        // is kept until the next state change.
        mLensMoving = false;
        mInFocus = false;
    }

    @Override
    public void unloadTexture() {
        if (mRoiTex != null) {
            mRoiTex.unloadTexture();
        }
        if (mLockTex != null) {
            mLockTex.unloadTexture();
        }
    }

    private static final int LONG_PRESS_TIMEOUT = 1000;

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projMatrix) {
        // Advances every tracked animation each frame before onDraw uses the model matrix.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projMatrix) {
        RoiCallback callback = mRoiCallback.get();
        Matrix.setIdentityM(mMvpMatrix, 0);

        // The model matrix already holds this texture's translation and rotation; the children
        // draw relative to it.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        if (callback != null) {
            // Clip the ROI indicator to the preview area
            Rect previewRect = CameraApp.getInstance().getPreviewRect();
            GlToolBox.enable(GLES20.GL_SCISSOR_TEST);
            // GL scissor coordinates start at the bottom-left, so the preview's top-left based
            // bottom edge is flipped. Example: view height 2000, preview bottom 1800 and height
            // 1600 give a box from y=200 to 1800.
            GlToolBox.scissor(0, mViewSize.height - previewRect.bottom,
                    previewRect.width(), previewRect.height());
            mRoiTex.draw(mMvpMatrix, projMatrix);
            GlToolBox.disable(GLES20.GL_SCISSOR_TEST);
            // The lock badge is drawn after the scissor test is turned off, so it is never clipped
            // to the preview.
            mLockTex.draw(mMvpMatrix, projMatrix);
        } else {
            // With no callback the frame is drawn unclipped and the lock badge is not drawn at
            // all.
            mRoiTex.draw(mMvpMatrix, projMatrix);
        }

    }

    @Override
    protected void onDrawFbo(float[] viewMatrix, float[] projMatrix) {
        // do not support it.
    }

    @Override
    public RectWrapper getRect() {
        // Rebuilds the rect from the post translation set in setRoiRect rather than from mRectRoi.
        Vector3F post = getPostTranslation();
        Rotation rotate = getPreRotation();
        PointF layoutSize = mRoiTex.getLayoutSize();
        float halfWidth = layoutSize.x / 2f;
        float halfHeight = layoutSize.y / 2f;
        // Swap the dimensions when rotated by 90 or 270 degrees
        if (rotate.mRot != 0.0f && rotate.mRot != 180.0f) {
            // Any rotation other than 0 or 180 swaps the axes. Example: a 100x60 frame rotated by
            // 90 gives half sizes 30 across and 50 up.
            halfWidth = layoutSize.y / 2f;
            halfHeight = layoutSize.x / 2f;
        }
        RectWrapper rect = new RectWrapper(
                post.x - halfWidth, // left
                post.y + halfHeight, // top
                post.x + halfWidth, // right
                post.y - halfHeight // bottom
        );
        return rect;
    }

    @Override
    public void onSlide(float percent, boolean finalSliding) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSlide: " + percent + " active:" + finalSliding);
        }
        // The slider percent becomes an absolute compensation value inside the camera's range.
        int exp = adjustExposure(percent);
        // Dropping queued set messages keeps only the newest value during fast sliding.
        mHandler.removeMessages(EXPOSURE_SET_MSG);
        mHandler.sendMessage(mHandler.obtainMessage(EXPOSURE_SET_MSG, exp, 0, finalSliding));
        // When finalSliding is false, the set message carries ENABLE=false and is followed by the
        // exit trigger, in queue order.
        if (!finalSliding) {
            mHandler.sendEmptyMessage(EXPOSURE_DONE_MSG);
        }
    }

    @Override
    public PointF getLayoutSize() {
        return mRoiTex.getLayoutSize();
    }

    @Override
    synchronized public void setAlpha(float alpha) {
        // Alpha is copied to both children, since each draws with its own alpha.
        super.setAlpha(alpha);
        mRoiTex.setAlpha(alpha);
        mLockTex.setAlpha(alpha);
    }

    /**
     * set the dimensions of the view
     *
     * @param previewSize size of the view
     */
    public void updateScreenSize(PreviewSize previewSize) {
        mViewSize = previewSize;
    }

    @Override
    public void cancelTouch() {
        // Only the flag is cleared; the lock badge stays as it was until setFocusExposeLocked is
        // called.
        mLocked = false;
        super.cancelTouch();
    }

    /**
     * @return true if near tap condition -> long press
     */
    public boolean isLongPress() {
        return mLongPress;
    }

    /**
     * @return True if ROI region is active.
     */
    public boolean isRoiActive() {
        return mRoiActive;
    }

    /**
     * Call to indicate that lens is moving
     *
     * @param lensMoving
     */
    public void setLensMoving(boolean lensMoving) {
        // Each state setter re-picks the frame resource; setResource on the child ignores an id
        // equal to the current one.
        mLensMoving = lensMoving;
        setResources();
    }

    /**
     * Call to indicate that lens is in focus
     *
     * @param lensInFocus
     */
    public void setLensInFocus(boolean lensInFocus) {
        if (Util.DEBUG) {
            Log.d(TAG, "setLensInFocus: " + lensInFocus);
        }

        mInFocus = lensInFocus;
        setResources();
    }

    /**
     * Call to change the status to active.
     * Triggered by dragging ROI
     *
     * @param active
     */
    public void setRoiActive(boolean active) {
        mRoiActive = active;
        setResources();
    }

    /**
     * Picks one of four frame resource ids: it asks whether the ROI is active and whether the lens
     * is settled in focus, meaning not moving and in focus.
     */
    private void setResources() {
        if (mRoiActive) {
            mRoiTex.setResource((!mLensMoving && mInFocus) ?
                    30 :
                    29);
        } else {
            mRoiTex.setResource((!mLensMoving && mInFocus) ?
                    32 :
                    31);
        }
    }

    /**
     * Set the focus/exposure lock of the current ROI and show or hide the
     * lock indicator.
     *
     * @param isLocked
     */
    public void setFocusExposeLocked(boolean isLocked) {
        mLocked = isLocked;
        // The badge is visible exactly when locked.
        mLockTex.setVisibility(mLocked);
    }

    public boolean isLocked() {
        return mLocked;
    }

    /**
     * Correct the exposure compensation based on the
     * min/max capabilities of the camera.
     *
     * @param percent
     * @return position (min=0)
     */
    private int adjustExposure(float percent) {
        // Reads the AE compensation range from the camera characteristics; both bounds are boxed
        // Integers.
        Range rng = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        int rangeMin = (Integer)rng.getLower();
        int rangeMax = (Integer)rng.getUpper();

        // Example: range -12..12 and percent 0.75 give round(24*0.75)=18, then 18-12=6; percent 0
        // gives -12 and percent 1 gives 12.
        int exp = Math.round((rangeMax - rangeMin) * percent);
        exp += rangeMin; // Adjust to the correct start position

        return exp;
    }

    /**
     * Animation tracker indices
     */
    private static final int SHOW_ANIM_IDX = 2;
    /**
     * Indices name slots in mAnimationTracker so that a later call can cancel that animation.
     */
    private static final int FOCUSUI_SCALE_ANIM_IDX = 3;

    public void applyScaleAnimation() {
        // Cancelling first means repeated position changes restart the scale instead of stacking.
        mAnimationTracker.cancelAnimation(FOCUSUI_SCALE_ANIM_IDX);
        int animId = FOCUSUI_SCALE_ANIM_IDX;
        ScaleAnimation animation = new ScaleAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Rendering runs continuously only while the animation plays, then goes back to
                // on-demand rendering.
                mRenderer.requestRenderContinuously(mGlComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(mGlComponent);
            }
        }, SCALE_ANIM_DURATION, 0.5f, 1.0f,
                Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, animId);
    }

    /**
     * Tracker index of the rotation animation
     */
    private static final int ROTATE_ANIM_IDX = 0;

    /**
     * Rotates the ROI indicator to the display orientation the shortest way.
     */
    public void applyRotationAnimation() {
        Rotation rot = getPreRotation();
        float start = rot.mRot;
        // Picks the shortest turn. Example: start 350, target 10 gives -340, wrapped to 20, so the
        // end is 370; start 10, target 270 gives 260, which is over 180, so -100 and the end is
        // -90.
        float finalDelta = mDisplayOrientation - start;
        if (!(finalDelta >= 0)) {
            finalDelta = 360 + finalDelta;
        }
        if (finalDelta > 180) {
            finalDelta = -(360 - finalDelta);
        }
        float endUi = start + finalDelta;

        RotateAnimation animation = new RotateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(mGlComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(mGlComponent);
                // Resets the rotation to the exact display orientation, so an end value such as
                // 370 or -90 is set back to 10 or 270.
                setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
            }
        }, ROTATE_ANIM_DURATION, start, endUi, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ROTATE_ANIM_IDX);
    }

    /**
     * Animates the ROI texture visibility.
     * @param showFocus true to show
     */
    public void animateShowFocus(boolean showFocus) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateShowFocus:" + showFocus);
        }

        // Fade the texture alpha instead of toggling visibility
        float startAlpha = getAlpha();
        // startAlpha is read before this cancel because the cancel callback below sets alpha to
        // 1.0.
        mAnimationTracker.cancelAnimation(SHOW_ANIM_IDX);

        int animId = SHOW_ANIM_IDX;
        // Fades from the current alpha toward 1 or 0, so reversing mid-fade continues from where
        // the last fade stopped.
        GeneralAnimation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(mGlComponent);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(mGlComponent);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        setAlpha(value);
                    }

                    @Override
                    public void onAnimationCancel(Animation animation) {
                        // By default, we are visible after reset
                        setAlpha(1.0f);
                    }
                }, ENABLE_ANIM_DURATION, startAlpha, showFocus ? 1.0f : 0.0f,
                        Animation.RepeatMode.REVERSE, 0);
        // Decelerate makes the fade fast at first and slow near its end.
        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, animId);
    }

    /**
     * Stops animation that shows ROI texture
     */
    public void cancelShowFocus() {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelShowFocus");
        }
        // Cancelling the fade goes through its cancel callback, which restores full opacity.
        mAnimationTracker.cancelAnimation(SHOW_ANIM_IDX);
    }

    /**
     * Stops animation
     */
    public void cancelAnimation() {
        // Clears every tracked animation: scale, rotation and fade.
        mAnimationTracker.clearAnimations();
    }

    /**
     *  Corrects the ROI position to the new location.
     * @param rect new location
     */
    public void tapFocusInPreviewArea(PointF rect) {
        // A null location is only logged in debug builds; the touch behavior is not updated.
        if (rect != null) {
            mTouchBehavior.tapFocusInPreviewArea(rect);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "jdoe Focus Frame position is error && location or mRoiTouchBehavior");
            }
        }
    }
}
