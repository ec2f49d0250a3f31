/*
 * Draws a two-line level indicator. A main line follows the display orientation and a level line
 * follows a supplied level angle; each line is painted into a bitmap and rendered as a child
 * texture. setDisplayOrientation posts a GL-thread runnable that turns the main line along the
 * shortest arc to the new orientation, and onPreDraw advances that animation each frame.
 * setLevelOrientation compares the two angles, rotates the level line, and when the level state
 * flips it repaints both bitmaps in the theme color or white. The two bitmaps live on the outer
 * object, are created lazily, and are recycled in unloadTexture.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Implementation of a texture object that draws a leveler on the screen.
 */
public class LevelerTexture extends Texture {
    private static final String TAG = "LevelerTexture";

    /**
     * Largest deviation, in the same units as the orientations, that still counts as level: a
     * deviation of 2 is level, 3 is not.
     */
    private static final int THRESHOLD = 2;
    private static final long ROTATE_ANIM_DURATION = 300;
    /**
     * Key under which the rotate animation is registered with the animation tracker.
     */
    private static final int ROTATE_ANIM = 0;

    private OrientationTexture mLevelLine;
    private OrientationTexture mMainLine;
    private iGlComponent mGlComponent;
    /**
     * Backing bitmaps for the two children. Both are created together when either is null, and
     * both are recycled and nulled together on unload.
     */
    private Bitmap mMainLineBitmap;
    private Bitmap mLevelLineBitmap;
    private float mDensity;
    /**
     * Bitmap size in pixels, from line length and tick height scaled by surface density: at
     * density 2 this is 200 by 16.
     */
    private float mWidth;
    private float mHeight;
    /**
     * Last absolute difference between display and level orientation; getDeviationValue folds it
     * in place.
     */
    private int mDeviationValue;
    private final AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Level state from the last setLevelOrientation call, used both to detect a change and to pick
     * the level line's rotation.
     */
    private boolean mLeveled;

    /**
     * Runs on the GL thread. Reads the target and the current pre-rotation together under the
     * object lock, then maps their difference into -180..180 so the turn takes the short way.
     * Target 0 from 270 gives -270, plus 360 is 90, so it animates 270 to 360. Target 270 from 0
     * gives 270, which is over 180, so -90, animating 0 to -90.
     */
    private Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            int displayOrientation;
            float currentRotation;
            synchronized (LevelerTexture.this) {
                displayOrientation = mMainLine.mDisplayOrientation;
                currentRotation = mMainLine.getPreRotation().mRot;
            }
            float diff = displayOrientation - currentRotation;
            if (diff < 0) {
                diff += 360f;
            }
            float deviation = diff > 180 ? diff - 360 : diff;
            RotateAnimation animation = new RotateAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Render every frame while the rotation runs.
                    mRenderer.requestRenderContinuously(mGlComponent);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(mGlComponent);
                    // Fall back to on-demand rendering and pin the pre-rotation to the exact
                    // target, so a run that ends at 360 is stored as the target 0.
                    mMainLine.setPreRotation(displayOrientation,0,0,1);
                }
            }, ROTATE_ANIM_DURATION, currentRotation, currentRotation + deviation, Animation.RepeatMode.RESTART, ROTATE_ANIM);
            animation.startAnimation(mMainLine, displayOrientation);
            // Registered so onPreDraw advances this animation on each frame.
            mAnimationTracker.addAnimation(animation, ROTATE_ANIM);
        }
    };

    /**
     * Ctor
     *
     * @param renderer    : The renderer object used while rendering the texture
     *                      implemented by this class.
     * @param glComponent : The GL component the texture is a part of.
     */
    public LevelerTexture(iRenderer renderer, iGlComponent glComponent) {
        super(renderer);
        mGlComponent = glComponent;
        mDensity = mRenderer.getSurfaceDensity();
        mWidth = OrientationTexture.LINE_LENGTH * mDensity;
        mHeight = OrientationTexture.CENTER_LINE_HEIGHT * mDensity;
        // The true flag makes this child the main line, which also paints the vertical centre
        // tick.
        mMainLine = new OrientationTexture(mRenderer, true);
        mLevelLine = new OrientationTexture(mRenderer, false);
    }

    @Override
    public void loadTexture() {
        // The first setResource call creates both shared bitmaps, so the main line's call reuses
        // them.
        mLevelLine.loadTexture();
        mLevelLine.setResource();
        mMainLine.loadTexture();
        mMainLine.setResource();
    }

    @Override
    public void unloadTexture() {
        mMainLine.unloadTexture();
        mLevelLine.unloadTexture();
        // Nulling after recycle lets the next setResource recreate the bitmaps.
        if (mMainLineBitmap != null) {
            mMainLineBitmap.recycle();
            mMainLineBitmap = null;
        }
        if (mLevelLineBitmap != null) {
            mLevelLineBitmap.recycle();
            mLevelLineBitmap = null;
        }
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Advances tracked animations, including the main line rotation, before drawing.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    @Override
    protected void onDraw(final float[] viewMatrix, final float[] projectionMatrix) {
        // Reset matrix
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Prepare matrix for this draw
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        // The children receive this combined matrix as their view matrix, so their own pre and
        // post rotations apply on top of this texture's model transform. The level line is drawn
        // second, over the main line.
        mMainLine.draw(mMvpMatrix, projectionMatrix);
        mLevelLine.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        // The orientation is stored before the runnable is posted, because the runnable reads it
        // as the animation target.
        mMainLine.setDisplayOrientation(displayOrientation);
        mRenderer.runOnGlThread(mRotateRunnable);
    }

    /**
     * Child texture that paints one line into a shared bitmap; the main-line variant also paints a
     * vertical centre tick.
     */
    private class OrientationTexture extends BitmapTexture {
        private static final float LINE_LENGTH = 100f;
        private static final float DEVICE_LINE_WIDTH = 1f;
        private static final float LEVEL_LINE_WIDTH = 0.5f;
        private static final float CENTER_LINE_HEIGHT = 8f;
        private static final float CENTER_LINE_WIDTH = 0.5f;
        private boolean mLevelled = false;
        private boolean mMainLine = false;

        /**
         * Ctor
         *
         * @param renderer The renderer object that renders this texture
         */
        public OrientationTexture(iRenderer renderer, boolean mainLine) {
            super(renderer);
            mMainLine = mainLine;
        }

        public void setLevelled(boolean levelled) {
            mLevelled = levelled;
            setResource();
        }

        /**
         * Clears the bitmap to transparent with SRC mode, which replaces pixels instead of
         * blending with them. It then paints in the theme color when levelled and white otherwise.
         */
        private void setResource() {
            // If we don't have a bitmap yet, create one.
            if (mMainLineBitmap == null || mLevelLineBitmap == null) {
                initLineBitmap();
            }
            // Prepare bitmap for rendering.
            Bitmap canvasBitmap = mMainLine ? mMainLineBitmap : mLevelLineBitmap;
            if (canvasBitmap == null) {
                return;
            }

            Canvas canvas = new Canvas(canvasBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            canvas.save();

            // Set paint properties.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int themeColor = CameraApp.getInstance().getColor(R.color.app_theme);
            paint.setColor(mLevelled ? themeColor : Color.WHITE);
            paint.setStyle(Paint.Style.FILL);

            if (mMainLine) {
                // The centre tick is thicker when levelled: 1 versus 0.5 times density.
                paint.setStrokeWidth(mLevelled ? DEVICE_LINE_WIDTH * mDensity : LEVEL_LINE_WIDTH * mDensity);
                canvas.drawLine(mWidth / 2, 0, mWidth / 2, mHeight, paint);
            }

            // The horizontal line is 1 times density on the main line and 0.5 on the level line,
            // whatever the level state.
            paint.setStrokeWidth(mMainLine ? DEVICE_LINE_WIDTH * mDensity : LEVEL_LINE_WIDTH * mDensity);
            canvas.drawLine(0, mHeight / 2, mWidth, mHeight / 2, paint);

            setBitmap(canvasBitmap, false);
        }
    }

    private void initLineBitmap() {
        mMainLineBitmap = Bitmap.createBitmap((int) mWidth, (int) mHeight, Bitmap.Config.ARGB_8888);
        mLevelLineBitmap = Bitmap.createBitmap((int) mWidth, (int) mHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Calculates the deviation between displayorientation and level orientation and draws the leveler.
     *
     * @param levelOrientation The rotation required to level new houizontal position.
     */
    public void setLevelOrientation(int levelOrientation) {
        boolean leveled;
        int displayOrientation = mMainLine.getDisplayOrientation();
        // Get the deviation between display orientation and level orientation.
        mDeviationValue = Math.abs(displayOrientation - levelOrientation);
        leveled = getDeviationValue() <= THRESHOLD;

        // Uses the level state from the previous call. While that state was level, the line snaps
        // to the display orientation; otherwise it follows the level angle.
        mLevelLine.setPostRotation(mLeveled ? displayOrientation : levelOrientation,0,0,1);
        // Bitmaps are repainted only when the level state flips, not on every call.
        if (leveled != mLeveled) {
            mLeveled = leveled;
            mMainLine.setLevelled(mLeveled);
            mLevelLine.setLevelled(mLeveled);
        }
    }

    /**
     * Retrieves the levelled state of this leveler
     *
     * @return true if the leveler is displaying a leveled state, false otherwise.
     */
    public boolean isLevelled() {
        return mLeveled;
    }

    /**
     * Retrieves the deviation value
     *
     * @return the required rotation to reach the level orientation.
     */
    public int getDeviationValue() {
        // Folds values above 45 to their complement around 360 and stores the result, so 340
        // becomes 20. Values from 46 to 314 stay above 45 after folding and never count as level.
        if (mDeviationValue > 45) {
            mDeviationValue = 360 - mDeviationValue;
        }
        return mDeviationValue;
    }
}
