/*
 * Provides the shared behaviour of top-bar setting buttons: a coloured circle that grows behind
 * the button when it is selected and shrinks when deselected, clipped to the button's square, plus
 * animated rotation of child textures to follow the display orientation. Callers set the view size
 * and centre point before loadTexture. Subclasses finish loading by calling postLoadTexture, and
 * unloadTexture reverses this. Circle and rotation animations are registered in mAnimationTracker
 * and advanced in onPreDraw, and again in onDraw while the circle is shown. mObserver is asked to
 * render continuously when an animation starts and to render only when dirty once it ends.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

public abstract class SettingTopBarButtonTexture extends Texture
{
    @SuppressWarnings("unused")
    private static final String TAG = "SettingTopBarButtonTexture"; //$NON-NLS-1$

    private static final long CIRCLE_GROW_ANIMATION_LENGTH = 150;

    private static final long ROTATE_ANIM_DURATION = 300;

    private static final int SELECTED_COLOR = CameraApp.getInstance().getColor(R.color.topbar_button_active_color);

    /**
     * Tracker slot for the circle animation, so each new grow or shrink can cancel the previous
     * one; rotations use slot 0.
     */
    private static final int CIRCLE_ANIMATION_NUM = 1;

    private static final int TOUCH_SLOP = 30;

    /**
     * The circle's full scale is this fraction of the view height; for example, a height of 120
     * grows the circle to 90.
     */
    private static final float HEIGHT_TO_RADIUS_RATIO = 0.75f;

    /**
     * Alpha levels applied through setButtonState: 0.4 for LIGHT and 1 for ENABLED.
     */
    public static enum ButtonState
    {
        LIGHT(0.4f),
        ENABLED(1f);

        private final float mAlpha;

        private ButtonState(float alpha)
        {
            mAlpha = alpha;
        }

        float getAlpha()
        {
            return mAlpha;
        }
    }

    // State
    protected boolean mLoaded;
    protected AnimationTracker mAnimationTracker = new AnimationTracker();
    protected ListAdapter.DataSetObserver mObserver;

    // Circle for background
    private CircleTexture mBackgroundCircleTexture;
    /**
     * While this is null, loadTexture does nothing here or in the subclasses, and getLayoutSize
     * and getAbsoluteRect cannot be used.
     */
    protected PreviewSize mViewSize;
    private boolean mIsAnimating;
    private boolean mIsSelected;
    private PointF mCenterPoint;

    /**
     * Tracks the scale last applied to the circle. The next grow or shrink starts from it, so a
     * reversal continues from the current size.
     */
    private float mCircleSize;
    private float mMaxCircleSize;
    /**
     * Taken once at load from the centre point and view height; a later setCenterPoint does not
     * move it.
     */
    private Rect mCutRect;

    private SettingsManager.Key mSetting;

	private ButtonState mButtonState;

    public SettingTopBarButtonTexture(iRenderer rdr, SettingsManager.Key setting,
            ListAdapter.DataSetObserver observer)
    {
        super(rdr);
        mObserver = observer;
        mSetting  = setting;

        mCenterPoint = new PointF();
    }

    @Override
    public void loadTexture()
    {
        if (mViewSize == null)
        {
            return;
        }

        mIsAnimating = false;

        // Created on each load, which also resets their mDidFinish flags; setSelected posts these.
        mShowCircleRunnable = new ShowHideCircleRunnable(true);
        mShrinkCircleRunnable = new ShowHideCircleRunnable(false);

        // A single selection colour fills the circle, and it stays hidden until a grow animation
        // starts.
        mBackgroundCircleTexture =
                new CircleTexture(mRenderer, new int[] {SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR}, false);
        mBackgroundCircleTexture.loadTexture();
        mBackgroundCircleTexture.setVisibility(false);

        mCutRect = getAbsoluteRect();

        // Fixed at load from the view height.
        mMaxCircleSize = HEIGHT_TO_RADIUS_RATIO * mViewSize.height;
    }



    /**
     * Subclasses call this at the end of their own loadTexture, after their child textures exist,
     * because rotate() animates those children.
     */
    void postLoadTexture()
    {
        setClickable(true);
        rotate();

        mLoaded = true;
    }

    public void setViewSize(@SuppressWarnings("hiding") PreviewSize size)
    {
        mViewSize = size;
    }

    @Override
    public void unloadTexture()
    {
        // Unload textures
        if (mLoaded)
        {
            // The circle texture exists only after a successful load, so it is released only when
            // mLoaded is set.
            mBackgroundCircleTexture.unloadTexture();
        }

        mLoaded = false;
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public boolean isCurrentSetting(SettingsManager.Key newSetting)
    {
        // Compares keys by identity.
        return newSetting == mSetting;
    }

    @Override
    public void onPreDraw(float [] rdrMatrix, float [] projectionMatrix)
    {
        // Advances every tracked animation before drawing; onDraw may advance them again in the
        // same frame while the circle is shown.
        mAnimationTracker.animationUpdate(rdrMatrix);
    }

    @Override
    protected void onDraw(float[] rdrMatrix, float[] projectionMatrix)
    {
        // Builds mMvpMatrix from mMMatrix and the renderer matrix; subclasses draw their children
        // with it after this call.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, rdrMatrix);

        if ((mIsAnimating || mIsSelected))
        {
            mAnimationTracker.animationUpdate(rdrMatrix);
            // Clips the circle to the cut rect's columns, with the bottom edge at window y 0. For
            // example, centre (200, 50) and height 100 give a cut rect of (150, 0, 250, 100),
            // which becomes a scissor of x 150, y 0, width 100 and height 100.
            GlToolBox.enable(GLES20.GL_SCISSOR_TEST);
            GlToolBox.scissor(mCutRect.left, 0, mCutRect.width(), (mCutRect.height()));
            mBackgroundCircleTexture.draw(mMvpMatrix, projectionMatrix);
            GlToolBox.disable(GLES20.GL_SCISSOR_TEST);
        }
    }

    @Override
    public PointF getLayoutSize()
    {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect()
    {
        PointF size = getLayoutSize();
        // Centred on the origin with y pointing up, so top is plus half the height.
        return new RectWrapper(size.x / -2f, size.y / 2f,
                            size.x / 2f, size.y / -2f);
    }

    public PointF getCenterPoint() {
        return this.mCenterPoint;
    }

    public Rect getAbsoluteRect() {
        // Gives a square whose side equals the view height, centred on mCenterPoint; the view
        // width plays no part.
        int radius = (int)(mViewSize.height / 2f);
        return new Rect((int)mCenterPoint.x - radius, (int)mCenterPoint.y - radius,
            (int)mCenterPoint.x + radius, (int)mCenterPoint.y + radius);
    }

    public RectWrapper getCutRect() {
        return new RectWrapper(mCutRect.width()/-2f, mCutRect.height()/2f,
            mCutRect.width()/2f, mCutRect.height()/-2f);
    }

    @Override
    public void setDisplayOrientation(int displayOrientation)
    {
        super.setDisplayOrientation(displayOrientation);

        // Animate the rotation only when loaded and visible
        if (isLoaded() && isVisible())
        {
            rotate();
        }
    }

    public void updateIcon()
    {
        if (null == mSetting)
        {
            return;
        }

        // The settings-list entry has a fixed icon rather than one chosen by value.
        if (mSetting == SettingsManager.SETTINGS_LIST)
        {
            setIcon(R.drawable.cnt_menu_settings_icon);
        }
        else
        {
            // The icon is taken at the index of the current value in the allowed values, so the
            // allowed-icon list must run parallel to it and contain that value.
            Setting setting = SettingsManager.get(mSetting);
    
            List<?> currentOptions = setting.getAllowedValues();
            Object currentValue = setting.getValue();
            int currentIndex = currentOptions.indexOf(currentValue);
            setIcon((Integer) setting.getAllowedIcons().get(currentIndex));
        }
    }

    public String getContentDescription()
    {
        Setting setting = SettingsManager.get(mSetting);
        if (setting == null)
        {
            return ""; //$NON-NLS-1$
        }
        int contentDescriptionID = setting.getContentDescription();
        // An ID of -1 means the setting has no description, and an empty string is returned.
        if (contentDescriptionID == -1)
        {
            return ""; //$NON-NLS-1$
        }

        return CameraApp.getInstance().getResources().getText(contentDescriptionID).toString();
    }

    public abstract void rotate();

    public abstract void setIcon(int icon);

    public abstract void rotateDot(Rotation newRotation);

    public abstract boolean isShowDot();

    public abstract void setShowDot(boolean showDot);

    @Override
    public boolean onUiEvent(MotionEvent event)
    {
        // Touch events are never consumed here.
        return false;
    }

    protected void rotateTexture(final Texture textureToAnimate)
    {
    	// Takes the shorter way round. For example, start 270 with orientation 0 gives a diff of
    	// -270, corrected to +90, so end is 360. Start 10 with orientation 350 gives 340,
    	// corrected to -20, so end is -10. A diff of exactly -180 becomes +180.
    	final Rotation currentRotation = textureToAnimate.getPreRotation();
    	final float start = currentRotation.mRot;
    	final float diff = mDisplayOrientation - start;
    	final float correctDiff = (diff >= 0) ? ((diff > 180) ? (diff - 360) : diff) : ((diff <= -180) ? (diff + 360) : diff);
    	final float end = start + correctDiff;
        RotateAnimation rotateAnim =
            new RotateAnimation(new AnimationCallbackAdapter()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Renders continuously during the turn and returns to dirty-only rendering in
                    // onAnimationEnd.
                    mObserver.requestRenderContinuously(textureToAnimate);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Sets the pre-rotation to exactly end once the animation finishes.
                    textureToAnimate.setPreRotation(end, 0  , 0, 1);
                    mObserver.onDirty();
                    mObserver.requestRenderWhenDirty(textureToAnimate);
                }
            }, ROTATE_ANIM_DURATION, start,
                 end, Animation.RepeatMode.RESTART, 0)
                 {
                     @Override
                     public boolean animationUpdate(float[] viewMatrix)
                     {
                         boolean returnCode = super.animationUpdate(viewMatrix);

                         // Keep the dot aligned with the texture until the first AI scene is detected
                         if (!SettingsManager.get(SettingsManager.FIRST_TIME_AI_SCENE_DETECTED).getValue())
                         {
                             rotateDot(textureToAnimate.getPreRotation());
                         }
                         return returnCode;
                     }
                 };
        // Slot 0 is shared by every rotation started here.
        rotateAnim.startAnimation(textureToAnimate, mDisplayOrientation);
        mAnimationTracker.addAnimation(rotateAnim, 0);
    }

    /**
     * Sets the button state and applies its alpha.
     */
    public void setButtonState(ButtonState newState)
    {
        mButtonState = newState;
        // The alpha goes through setAlpha, so subclass overrides also fade their icon and text.
        setAlpha(mButtonState.getAlpha());
    }

    public void setSelected(boolean select) {
        // Selecting always posts a grow, but a shrink is posted only if the button was selected
        // before. mIsSelected changes at once on the caller's thread, while the animation runs on
        // the GL thread.
        if (select) {
            mRenderer.runOnGlThread(mShowCircleRunnable);
        } else if (mIsSelected) {
            mRenderer.runOnGlThread(mShrinkCircleRunnable);
        }
        mIsSelected = select;
    }

    public void setCenterPoint(float x, float y) {
        mCenterPoint = new PointF(x,y);
    }


    /**
     * Each run cancels any running circle animation and then animates the scale from mCircleSize
     * to either the full size or zero.
     */
    private class ShowHideCircleRunnable implements Runnable {
        private final boolean mIsShow;
        /**
         * Set false when an animation from this runnable is cancelled. Nothing here sets it back
         * to true; only the fresh runnables made in loadTexture start at true again. It is
         * reported with TOP_BAR_OPEN.
         */
        private boolean mDidFinish = true;
        public ShowHideCircleRunnable(boolean isShow) {
            this.mIsShow = isShow;
        }
        @Override
        public void run() {
            // A run queued before a load finishes, or after an unload, does nothing.
            if (!SettingTopBarButtonTexture.this.mLoaded) { return; }
            mAnimationTracker.cancelAnimation(CIRCLE_ANIMATION_NUM);

            float start;
            float end;
            if (mIsShow) {
                start = mCircleSize;
                end = mMaxCircleSize;
            } else {
                start = mCircleSize;
                end = 0;
            }

            GeneralAnimation circleGrowAnimation =
                new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mIsAnimating = true;
                        mBackgroundCircleTexture.setVisibility(true);
                        mObserver.requestRenderContinuously(mBackgroundCircleTexture);

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // At the end, visibility matches the direction. A shrink also zeroes the
                        // scale, and a grow reports TOP_BAR_OPEN.
                        mBackgroundCircleTexture.setVisibility(mIsShow);
                        if (!mIsShow) {
                            mBackgroundCircleTexture.setPreScale(0f,0f,1f);
                        } else {
                            Bundle data = new Bundle();
                            data.putBoolean("TOP_BAR_ANIMATION_FINISHED", mDidFinish); //$NON-NLS-1$
                            SettingTopBarButtonTexture.this.mRenderer
                                .dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_OPEN, data));
                        }
                        mIsAnimating = false;
                        mObserver.onDirty();
                        mObserver.requestRenderWhenDirty(mBackgroundCircleTexture);
                    }

                    @Override
                    public void onAnimationCancel(Animation animation) {
                        mBackgroundCircleTexture.setVisibility(false);
                        mDidFinish = false;
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        // mCircleSize is kept equal to the applied scale, so a following animation
                        // starts from here.
                        mBackgroundCircleTexture.setPreScale(value, value, 1.0f);
                        mCircleSize = value;
                    }

                }, CIRCLE_GROW_ANIMATION_LENGTH, start, end, Animation.RepeatMode.RESTART, 0);
            if (mIsShow) {
                // The grow speeds up towards full size, and the shrink slows down as it reaches
                // zero.
                circleGrowAnimation.setInterpolator(new AccelerateInterpolator());
            } else {
                 circleGrowAnimation.setInterpolator(new DecelerateInterpolator());
            }
            circleGrowAnimation.startAnimation(mBackgroundCircleTexture, mDisplayOrientation);
            mAnimationTracker.addAnimation(circleGrowAnimation, CIRCLE_ANIMATION_NUM);
        }
    }
    private ShowHideCircleRunnable mShowCircleRunnable;
    private ShowHideCircleRunnable mShrinkCircleRunnable;
}
