/*
 * Draws a gallery thumbnail as a square, center-cropped image with rounded corners, framed by a
 * thin rounded-rectangle stroke, and animates its rotation, fading and a move-and-grow transition.
 * The stroke texture is loaded, unloaded and drawn along with the inherited thumbnail textures,
 * and its visibility follows whether either of those textures is visible. Every animation is
 * registered with one AnimationTracker under a slot id and advanced each frame from onPreDraw. The
 * rotate and fade animations are built in runnables posted to the GL thread, which take the
 * instance lock only to snapshot state. setSquareSize must be called before setPhotoScale or
 * animateMove, since the square side drives both.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType;

/**
 * Thumbnail being displayed by Camera
 */
public class GalleryThumbnailTexture extends ThumbnailTexture {
    private static final String TAG = "GalleryThumbnailTexture";

    /**
     * Slot id for the rotation in mAnimationTracker; fade-in and fade-out share FADE_ANIM, and
     * cancelMove cancels MOVE_ANIM by its id.
     */
    private static final int ROTATE_ANIM = 0;
    private static final long ROTATE_ANIM_DURATION = 300; // ms

    private static final int FADE_ANIM = 1;
    private static final long FADE_ANIM_DURATION = 300; // ms

    private static final int MOVE_ANIM = 2;
    private static final long MOVE_ANIM_DURATION = 200; // ms

    /**
     * Both dp values are multiplied by the surface density before use, e.g. at density 3 the
     * stroke is 3 px and the corner radius 6 px.
     */
    private static final float OUTER_STROKE_WIDTH = 1f; // dp
    private static final float CORNER_RADIUS = 2f; // dp
    private static final int OUTER_STROKE_COLOR = 0x40ffffff;
    /**
     * Read from app resources when the class is initialized, so the application instance must
     * already exist; used as the stroke color only while pressed.
     */
    private static final int OUTER_STROKE_PRESSED_COLOR =
            CameraApp.getInstance().getColor(R.color.app_theme);
    private static final float MOVE_ACCELERATION_FACTOR = 0.5f;
    /**
     * Advanced once per frame from onPreDraw; without that call none of the rotate, fade or move
     * animations progress.
     */
    private final AnimationTracker mAnimationTracker = new AnimationTracker();

    private RoundedRectangleTexture mOuterStrokeTexture;

    private final iGlComponent mComponent;
    /**
     * Side of the square the image is cropped to; 0 until setSquareSize runs, and reported as both
     * scaled width and height.
     */
    private float mSquareSize;
    private int mStrokeColor;

    /**
     * Alpha reached by show() and fade-in; fade-out always ends at 0 regardless of this value.
     */
    private float mMaxAlpha = 1f;

    public GalleryThumbnailTexture(iRenderer renderer, iGlComponent component,
            SequenceIdentifier seq, ThumbnailType type, PhotoRollInterface photoRollInterface) {
        super(renderer, seq, type, photoRollInterface);
        mComponent = component;
        mStrokeColor = OUTER_STROKE_COLOR;
        // mOuterStrokeTexture is assigned only after the base constructor returns; setState and
        // setPhotoScale keep its visibility in step later.
        mOuterStrokeTexture = new RoundedRectangleTexture(mRenderer, mStrokeColor, false, 0f);
        mOuterStrokeTexture.setVisibility(mBmpThumbnailTex.mVisible || mOffScreenTexture.mVisible);
    }

    @Override
    protected void initResource() {
        setResource(364, mType);
    }

    /**
     * Can be called in any thread
     */
    @Override
    public synchronized void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    @Override
    public synchronized void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        // After the base call, mRotateRunnable builds the rotation on the GL thread and reads
        // mDisplayOrientation under this lock as its target.
        mRenderer.runOnGlThread(mRotateRunnable);
    }

    @Override
    public synchronized void loadTexture() {
        // The stroke is loaded before, and unloaded before, the inherited textures.
        mOuterStrokeTexture.loadTexture();
        super.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        mOuterStrokeTexture.unloadTexture();
        super.unloadTexture();
    }

    @Override
    protected synchronized void onDraw(float[] vpMatrix, float[] mvpMatrix) {
        // Lazily loads on the first draw if loadTexture has not run. The stroke is drawn before
        // the image, so the image covers it, and the stroke is one stroke width larger per side,
        // so only a rim shows.
        if (!mTextureLoaded) {
            loadTexture();
        }

        // Matrix multiplication
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        // Outer stroke
        mOuterStrokeTexture.draw(mMvpMatrix, mvpMatrix);

        // Draw thumbnail
        super.onDraw(vpMatrix, mvpMatrix);
    }

    @Override
    public synchronized void onPreDraw(float[] vpMatrix, float[] mMMatrix) {
        super.onPreDraw(vpMatrix, mMMatrix);
        mAnimationTracker.animationUpdate(vpMatrix);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Passes mAlpha, the value the base setter stored, so the stroke fades together with the
        // image.
        mOuterStrokeTexture.setAlpha(mAlpha);
    }

    public synchronized void setMaxAlpha(float maxAlpha) {
        // Only stored; it takes effect at the next show() or fade-in.
        mMaxAlpha = maxAlpha;
    }

    @Override
    public synchronized float getScaledWidth() {
        // Reports the square side whatever the image aspect, so layout sees a square of
        // mSquareSize.
        return mSquareSize;
    }

    @Override
    public synchronized float getScaledHeight() {
        return getScaledWidth();
    }

    /**
     * Will scale and adjust the image to fit a square with {@link #mSquareSize}
     * on a side
     */
    @Override
    public synchronized void setPhotoScale(boolean animate) {
        // Get the image and surface dimensions
        Vector3F currentScale = getPostScale();
        // Stroke and radius are converted from dp to pixels here, because mSquareSize is in pixels
        // too.
        float stroke = OUTER_STROKE_WIDTH * mRenderer.getSurfaceDensity();
        float cornerRadius = CORNER_RADIUS * mRenderer.getSurfaceDensity();
        PointF imageSize = getImageSize();
        float w = imageSize.x;
        float h = imageSize.y;

        // Calculate the parameters to obtain a square
        float minimumDimension = Math.min(w, h);
        // Scales so the shorter image side fills the square and the longer side is cut by the
        // crop; e.g. a 400x300 image with square 150 gives scale 0.5, an image of 200x150, and a
        // 150x150 crop.
        float scale = mSquareSize / minimumDimension;
        Vector3F newScale = new Vector3F(scale, scale, 1f);
        // Divided by scale because the stroke is drawn under the same post-scale as the image;
        // with square 150, stroke 3 and scale 0.5 this is (150 + 6) / 2 / 0.5 = 156, which comes
        // back to 78 after scaling.
        float roundedRectSize = ((mSquareSize + (stroke * 2f)) / 2f) / scale;
        // Same reason: 6 px / 0.5 gives 12, which becomes 6 px again after the post-scale.
        float roundedRectRadius = cornerRadius / scale;

        setPostScale(newScale);

        // Set outer stroke's params
        mOuterStrokeTexture.setVisibility(mBmpThumbnailTex.mVisible
                || mOffScreenTexture.mVisible);
        mOuterStrokeTexture.setPreScale(roundedRectSize, roundedRectSize, 0f);
        mOuterStrokeTexture.setAbsoluteRadius(roundedRectRadius);

        // Rounded rectangle crop
        mBmpThumbnailTex.setRoundedRectangleCrop(mSquareSize, mSquareSize, cornerRadius);
        // Crops take unscaled pixel sizes, unlike the stroke parameters above.
        mOffScreenTexture.setRoundedRectangleCrop(mSquareSize, mSquareSize, cornerRadius);

        // Request relayout if the scales are different
        PhotoRollInterface photoRollInterface = mPhotoRollInterface.get();
        // A relayout is requested only when animating and the scale actually changed; if the
        // reference yields null, nothing is requested.
        if (!currentScale.equals(newScale) && photoRollInterface != null && animate) {
            photoRollInterface.requestRelayout();
        }
    }

    @Override
    protected synchronized void setState(TextureState state) {
        super.setState(state);
        // Null during any call that arrives while the base constructor is still running, since the
        // field is assigned afterwards.
        if (mOuterStrokeTexture != null) {
            mOuterStrokeTexture.setVisibility(mBmpThumbnailTex.mVisible
                    || mOffScreenTexture.mVisible);
        }
    }

    @Override
    protected void updateDrawableState() {
        if (mOuterStrokeTexture != null) {
            // The same color goes to all four entries, so the stroke stays uniform; the pressed
            // state overrides mStrokeColor without changing it.
            int strokeColor = isPressed() ? OUTER_STROKE_PRESSED_COLOR : mStrokeColor;
            mOuterStrokeTexture.setColors(new int[]{strokeColor, strokeColor, strokeColor, strokeColor});
        }
    }

    /**
     * Builds the rotation from the current pre-rotation to the display orientation along the
     * shorter way round.
     */
    private Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            int newRotation;
            float oldRotation;
            // Only the snapshot is taken under the lock; the animation is built and registered
            // outside it.
            synchronized (GalleryThumbnailTexture.this) {
                // Snapshot the target orientation and the current rotation
                newRotation = mDisplayOrientation;
                oldRotation = getPreRotation().mRot;
            }
            float rotation = newRotation - oldRotation;
            // Worked cases: from 270 to 0 gives -270, then +360 = 90, so it turns +90 up to 360;
            // from 0 to 270 gives 270, then -360 = -90.
            if (rotation < 0) {
                rotation += 360;
            }

            // Ensure the rotation is on the interval -180, 180
            // So that a rotation from 315 to 0 is just 45 degrees.
            // If rotation > 180 subtract 360 to clamp rotation
            if (rotation > 180f) {
                rotation -= 360f;
            }
            RotateAnimation rotateAnim = new RotateAnimation(
                    new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationStart(Animation source) {
                            // Tell texture to continuously render while
                            // animation is running
                            mRenderer.requestRenderContinuously(mComponent);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRenderer.requestRenderWhenDirty(mComponent);
                            // Resets the pre-rotation to newRotation itself, so an end angle such
                            // as 360 is stored as 0.
                            setPreRotation(newRotation, 0, 0, 1);
                        }
                    }, ROTATE_ANIM_DURATION, oldRotation, oldRotation + rotation,
                    Animation.RepeatMode.RESTART, 0);

            rotateAnim.startAnimation(GalleryThumbnailTexture.this, newRotation);
            mAnimationTracker.addAnimation(rotateAnim, ROTATE_ANIM);
        }
    };

    /**
     * At the start the thumbnail is made clickable and visible, so the fade is seen from its first
     * frame; each value goes through setAlpha, so the stroke fades too.
     */
    private GeneralAnimation.GeneralAnimationCallback mFadeInAnimationCallback =
            new GeneralAnimation.GeneralAnimationCallback() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Tell texture to continuously render while animation is running
            mRenderer.requestRenderContinuously(mComponent);
            setClickable(true);
            // Show on First Start
            setVisibility(true);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }

        @Override
        public void applyValue(Animation animation, float value) {
            setAlpha(value);
        }
    };

    /**
     * Fades from the current alpha rather than from 0, so an interrupted fade continues from where
     * it stopped.
     */
    private Runnable mFadeInRunnable = new Runnable() {
        @Override
        public void run() {
            float mStartAlpha;
            float mEndAlpha;
            int newRotation;
            synchronized (GalleryThumbnailTexture.this) {
                mEndAlpha = mMaxAlpha;
                mStartAlpha = getAlpha();

                // No rotation will be done. We just need to show the texture
                // rotated with display orientation.
                newRotation = mDisplayOrientation;
            }

            GeneralAnimation animation = new GeneralAnimation(mFadeInAnimationCallback,
                    FADE_ANIM_DURATION, mStartAlpha, mEndAlpha, Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(GalleryThumbnailTexture.this, newRotation);
            mAnimationTracker.addAnimation(animation, FADE_ANIM);
        }
    };

    /**
     * Clickability is dropped at the start, but visibility only at the end, once alpha has reached
     * 0.
     */
    private GeneralAnimation.GeneralAnimationCallback mFadeOutAnimationCallback =
            new GeneralAnimation.GeneralAnimationCallback() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Tell texture to continuously render while animation is running
            mRenderer.requestRenderContinuously(mComponent);
            setClickable(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRenderer.requestRenderWhenDirty(mComponent);
            setVisibility(false);
        }

        @Override
        public void applyValue(Animation animation, float value) {
            setAlpha(value);
        }
    };

    /**
     * Same as mFadeInRunnable but targets 0, and uses the same FADE_ANIM slot.
     */
    private Runnable mFadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            float mStartAlpha;
            float mEndAlpha;
            int newRotation;
            synchronized (GalleryThumbnailTexture.this) {
                mEndAlpha = 0;
                mStartAlpha = getAlpha();

                // No rotation will be done. We just need to show the texture
                // rotated with display orientation.
                newRotation = mDisplayOrientation;
            }

            GeneralAnimation animation = new GeneralAnimation(mFadeOutAnimationCallback,
                    FADE_ANIM_DURATION, mStartAlpha, mEndAlpha, Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(GalleryThumbnailTexture.this, newRotation);
            mAnimationTracker.addAnimation(animation, FADE_ANIM);
        }
    };

    public synchronized void setSquareSize(float squareSize) {
        mSquareSize = squareSize;
    }

    /**
     * Animates from the current square thumbnail to the whole image fitted into endScaleBox and
     * centered on endTranslate, then runs endRunnable unless the move was canceled.
     */
    public synchronized void animateMove(final PreviewSize endScaleBox,
            final Vector3F endTranslate, final Runnable endRunnable) {
        final PointF imageSize = getImageSize();
        Vector3F startingPoint = getPostTranslation();

        // Calculate target rectangle
        final Vector3F startScale = new Vector3F(mSquareSize, mSquareSize, 0);
        // At 90 or 270 the box sides are swapped because the image is drawn rotated; e.g. a
        // 1080x1920 box becomes 1920x1080.
        final boolean hori = mDisplayOrientation == 0
                || mDisplayOrientation == 180;
        final PointF endScaleBoxF = new PointF(hori ? endScaleBox.width
                : endScaleBox.height, hori ? endScaleBox.height : endScaleBox.width);
        final Vector3F endScale;
        {
            // Fits the whole image: 400x300 into 1920x1080 gives min(4.8, 3.6) = 3.6, an end size
            // of 1440x1080.
            float scale = Math.min(endScaleBoxF.x / imageSize.x,
                    endScaleBoxF.y / imageSize.y);
            endScale = new Vector3F(imageSize.x * scale, imageSize.y * scale,
                    0);
        }
        final float cornerRadius = CORNER_RADIUS * mRenderer.getSurfaceDensity();

        // Pre initialize rects
        final RectF startRect = new RectF(startingPoint.x - (startScale.x / 2f),
                startingPoint.y + (startScale.y / 2f),
                startingPoint.x + (startScale.x / 2f),
                startingPoint.y - (startScale.y / 2f));
        // Rects use y-up coordinates, with top = center + half height, so top is above bottom and
        // RectF.height() is negative.
        final RectF endRect = new RectF(endTranslate.x - (endScale.x / 2f),
                endTranslate.y + (endScale.y / 2f),
                endTranslate.x + (endScale.x / 2f),
                endTranslate.y - (endScale.y / 2f));
        // Per-edge deltas let each edge move linearly from start to end as v goes from 0 to 1.
        final RectF deltaRect = new RectF(endRect.left - startRect.left,
                endRect.top - startRect.top,
                endRect.right - startRect.right,
                endRect.bottom - startRect.bottom);
        // Create animation
        GeneralAnimation moveAnim = new GeneralAnimation(
                        new GeneralAnimation.GeneralAnimationCallback() {
                            // Reused every frame so applyValue allocates nothing.
                            final RectF mValueRect = new RectF();
                            final Vector3F mScale = new Vector3F();
                            final Vector3F mTranslation = new Vector3F();
                            @Override
                            public void onAnimationStart(Animation source) {
                                // Tell texture to continuously render while
                                // animation is running
                                mRenderer.requestRenderContinuously(mComponent);
                                // The stroke is hidden for the move and is not shown again by this
                                // callback.
                                mOuterStrokeTexture.setVisibility(false);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mRenderer.requestRenderWhenDirty(mComponent);
                                // A move stopped through cancelMove skips endRunnable.
                                if (endRunnable != null
                                        && !animation.isCanceled()) {
                                    endRunnable.run();
                                }
                            }

                            @Override
                            public void applyValue(Animation a, float v) {
                                // Values arriving after cancellation are ignored, leaving the
                                // texture where the last applied frame put it.
                                if (a.isCanceled()) {
                                    return;
                                }
                                // Rounded rect radius
                                float radius = cornerRadius * (1f - v);

                                // Manually interpolate rects
                                mValueRect.set(
                                        startRect.left
                                                + (v * deltaRect.left),
                                        startRect.top + (v * deltaRect.top),
                                        startRect.right
                                                + (v * deltaRect.right),
                                        startRect.bottom
                                                + (v * deltaRect.bottom));
                                // Calculate image dimension to flip y
                                float curWidth = mValueRect.width();
                                // Negated because of the y-up rects, giving a positive height.
                                float curHeight = -mValueRect.height();
                                // Manually calculate scale
                                float scale = Math.max(curWidth / imageSize.x,
                                        curHeight / imageSize.y);
                                // Max makes the image cover the interpolated rect: at v = 0 this
                                // matches setPhotoScale's shorter-side fill of the square, and at
                                // v = 1 the rect is the fitted end size, so the image fills it
                                // exactly while the corner radius has shrunk to 0.
                                mScale.set(scale, scale, 1);
                                // Translate
                                mTranslation.set(mValueRect.centerX(),
                                                mValueRect.centerY(), 0);
                                // Set crops
                                mBmpThumbnailTex.setRoundedRectangleCrop(
                                        curWidth, curHeight,
                                        radius);
                                // Crops follow the interpolated rect, so the visible area grows
                                // from the square to the full image aspect.
                                mOffScreenTexture.setRoundedRectangleCrop(
                                        curWidth, curHeight,
                                        radius);
                                // Scale
                                setPostScale(mScale);
                                // Translate
                                setPostTranslation(mTranslation);
                            }

                        }, MOVE_ANIM_DURATION, 0f, 1f, Animation.RepeatMode.RESTART,
                        0);
        // Set slower interpolator for slower start
        moveAnim.setInterpolator(new AccelerateInterpolator(MOVE_ACCELERATION_FACTOR));
        moveAnim.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(moveAnim, MOVE_ANIM);
    }

    public synchronized void cancelMove() {
        // Cancels by slot id; the move's callback then skips endRunnable and any further values.
        mAnimationTracker.cancelAnimation(MOVE_ANIM);
    }

    /**
     * Immediate counterpart of animateHide, with no animation.
     */
    public synchronized void hide() {
        setClickable(false);
        setVisibility(false);
        setAlpha(0f);
    }

    public synchronized void show() {
        setClickable(true);
        setVisibility(true);
        // Shows at mMaxAlpha, the same target as the fade-in.
        setAlpha(mMaxAlpha);
    }

    public synchronized void animateShow() {
        // The runnable reads alpha and orientation when it runs on the GL thread, not when it is
        // posted.
        mRenderer.runOnGlThread(mFadeInRunnable);
    }

    public synchronized void animateHide() {
        mRenderer.runOnGlThread(mFadeOutRunnable);
    }
}
