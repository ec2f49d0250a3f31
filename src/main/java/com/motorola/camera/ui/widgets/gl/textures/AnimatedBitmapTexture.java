package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Texture that shows one frame at a time from a set of drawables or bitmaps, with optional
 * background layers that stay visible. Frames advance by elapsed uptime in onPreDraw.
 */
public class AnimatedBitmapTexture extends Texture {
    private static final String TAG = AnimatedBitmapTexture.class.getSimpleName();
    /**
     * Pass in for a repeat count to make an animation repeat indefinitely
     */
    public static final int INFINITE = -1;
    /**
     * Used to draw all the textures
     */
    private BatchDraw mBatchDraw = new BatchDraw();
    /**
     * mLoadRequired is set by setup and cleared once onPreDraw has loaded the textures.
     * mReverseUpdate is true while a REVERSE pass steps backwards.
     */
    private boolean mAnimating, mReverseUpdate, mLoadRequired;
    private int mCurrentTextureIdx;
    /**
     * Uptime at which the current pass began.
     */
    private long mStartTime;
    /**
     * Number of passes completed since startAnimation.
     */
    private int mCurrentCount;
    private AnimationCallback mCallback;
    private int mRepeatCount;
    private RepeatMode mRepeatMode;
    private long[] mDurationPerFrame;
    private ResourceTexture.DPI mCachedDpi;
    /**
     * mResourceUnloads and mBitmapUnloads hold replaced textures until the next onPreDraw unloads
     * them.
     */
    private BitmapTexture[] mBackgroundResources, mBackgroundBitmaps, mResources, mBitmaps,
                            mResourceUnloads, mBitmapUnloads;

    public AnimatedBitmapTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * Create the animation using the specified bitmaps, animating with a single
     * duration per frame
     *
     * @param renderer for getting the current display orientation
     * @param bitmaps to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            Bitmap[] bitmaps, long durationPerFrame,
            RepeatMode repeatMode, int repeatCount,
            Bitmap[] background) {
        super(renderer);
        long[] durations = new long[bitmaps.length];
        // Every frame gets the same duration. The array matches the frame count, which
        // updateCurrentFrame relies on.
        for (int i = 0; i < bitmaps.length; durations[i++] = durationPerFrame);
        setup(bitmaps, durations, repeatMode, repeatCount, background);
    }

    /**
     * Create the animation using the specified bitmaps
     *
     * @param renderer for getting the current display orientation
     * @param bitmaps to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            Bitmap[] bitmaps, long[] durationPerFrame,
            RepeatMode repeatMode, int repeatCount,
            Bitmap[] background) {
        super(renderer);
        setup(bitmaps, durationPerFrame, repeatMode, repeatCount, background);
    }

    /**
     * Create the animation using the specified drawables, animating with a single
     * duration per frame
     *
     * @param renderer for getting the current display orientation
     * @param resources to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            DrawableSprites[] resources, long durationPerFrame,
            RepeatMode repeatMode, int repeatCount,
            DrawableSprites[] background) {
        super(renderer);
        long[] durations = new long[resources.length];
        // Every frame gets the same duration. The array matches the frame count, which
        // updateCurrentFrame relies on.
        for (int i = 0; i < resources.length; durations[i++] = durationPerFrame);
        setup(resources, durations, repeatMode, repeatCount, background);
    }

    /**
     * Create the animation using the specified resources
     *
     * @param renderer for getting the current display orientation
     * @param resources to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            DrawableSprites[] resources, long[] durationPerFrame,
            RepeatMode repeatMode, int repeatCount,
            DrawableSprites[] background) {
        super(renderer);
        setup(resources, durationPerFrame, repeatMode, repeatCount, background);
    }

    /**
     * Create the animation using the specified drawables, animating with a single
     * duration per frame
     *
     * @param renderer for getting the current display orientation
     * @param resources to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            DrawableSprites[] resources, long durationPerFrame,
            RepeatMode repeatMode, int repeatCount) {
        this(renderer, resources, durationPerFrame, repeatMode, repeatCount, null);
    }

    /**
     * Create the animation using the specified bitmaps, animating with a single
     * duration per frame
     *
     * @param renderer for getting the current display orientation
     * @param bitmaps to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            Bitmap[] bitmaps, long durationPerFrame, RepeatMode repeatMode, int repeatCount) {
        this(renderer, bitmaps, durationPerFrame, repeatMode, repeatCount, null);
    }

    /**
     * Create the animation using the specified resources
     *
     * @param renderer for getting the current display orientation
     * @param resources to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            DrawableSprites[] resources, long[] durationPerFrame,
            RepeatMode repeatMode, int repeatCount) {
        this(renderer, resources, durationPerFrame, repeatMode, repeatCount, null);
    }

    /**
     * Create the animation using the specified bitmaps
     *
     * @param renderer for getting the current display orientation
     * @param bitmaps to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation repeats
     * @param repeatCount how many times the animation should repeat (-1) for infinite
     */
    public AnimatedBitmapTexture(iRenderer renderer,
            Bitmap[] bitmaps, long[] durationPerFrame,
            RepeatMode repeatMode, int repeatCount) {
        this(renderer, bitmaps, durationPerFrame, repeatMode, repeatCount, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void loadTexture() {
        // Delay load to onPreDraw
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void unloadTexture() {
        /* Manually unload all the textures, including the ones queued
         * for unloading, and clear the draw list
         */
        if (mBitmaps != null) {
            for (BitmapTexture texture : mBitmaps) {
                texture.unloadTexture();
            }
            mBitmaps = null;
        }
        if (mResources != null) {
            for (BitmapTexture texture : mResources) {
                texture.unloadTexture();
            }
            mResources = null;
        }
        if (mBackgroundResources != null) {
            for (BitmapTexture texture : mBackgroundResources) {
                if (texture != null) {
                    texture.unloadTexture();
                }
            }
            mBackgroundResources = null;
        }
        if (mBackgroundBitmaps != null) {
            for (BitmapTexture texture : mBackgroundBitmaps) {
                if (texture != null) {
                    texture.unloadTexture();
                }
            }
            mBackgroundBitmaps = null;
        }
        if (mResourceUnloads != null) {
            for (BitmapTexture texture : mResourceUnloads) {
                if (texture != null) {
                    texture.unloadTexture();
                }
            }
            mResourceUnloads = null;
        }
        if (mBitmapUnloads != null) {
            for (BitmapTexture texture : mBitmapUnloads) {
                if (texture != null) {
                    texture.unloadTexture();
                }
            }
            mBitmapUnloads = null;
        }
        mBatchDraw.clearDrawList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onPreDraw(float[] vMatrix, float[] pMatrix) {
        // If any queues were set, unload the textures if needed
        if (mResourceUnloads != null) {
            // Queued textures from a previous setup are unloaded and deleted before any new set is
            // loaded.
            for (BitmapTexture texture : mResourceUnloads) {
                texture.unloadTexture();
                texture.deleteTexture();
            }
            mResourceUnloads = null;
        }
        if (mBitmapUnloads != null) {
            for (BitmapTexture texture : mBitmapUnloads) {
                texture.unloadTexture();
                texture.deleteTexture();
            }
            mBitmapUnloads = null;
        }

        // If a load is required, load the textures
        if (mLoadRequired) {
            // Background drawables are loaded only together with foreground drawables. The same
            // holds for bitmaps below.
            if (mResources != null) {
                for (BitmapTexture texture : mResources) {
                    texture.loadTexture();
                }
                if (mBackgroundResources != null) {
                    for (BitmapTexture texture : mBackgroundResources) {
                        texture.loadTexture();
                    }
                }
            }
            if (mBitmaps != null) {
                for (BitmapTexture texture : mBitmaps) {
                    texture.loadTexture();
                }
                if (mBackgroundBitmaps != null) {
                    for (BitmapTexture texture : mBackgroundBitmaps) {
                        texture.loadTexture();
                    }
                }
            }
            mLoadRequired = false;
            // The atlas DPI is recorded at load time so that later DPI changes can be detected.
            mCachedDpi = mRenderer.getTextureAtlas().getAtlasDpi();
        }

        // When the atlas DPI differs from the one recorded at load time, the drawable textures get
        // their own onPreDraw. Bitmap textures are not part of this.
        if (mCachedDpi != mRenderer.getTextureAtlas().getAtlasDpi()
                && mResources != null) {
            for (BitmapTexture texture : mResources) {
                texture.onPreDraw();
            }
            if (mBackgroundResources != null) {
                for (BitmapTexture texture : mBackgroundResources) {
                    texture.onPreDraw();
                }
            }
        }

        // updateCurrentFrame reads the frame array directly, so it runs only when one of the two
        // sets exists.
        if (mAnimating && (mResources != null || mBitmaps != null)) {
            updateCurrentFrame();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projMatrix) {
        // After setup nothing is drawn until onPreDraw has loaded the new textures and cleared
        // this flag.
        if (mLoadRequired) {
            return;
        }
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mBatchDraw.batchDraw(mMvpMatrix, projMatrix);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF getLayoutSize() {
        // The size comes from the first frame, when there is at least one frame.
        // Otherwise the size is 0 x 0.
        return (mResources != null && mResources.length > 0)
                ? mResources[0].getLayoutSize()
                : ((mBitmaps != null && mBitmaps.length > 0)
                    ? mBitmaps[0].getLayoutSize()
                    : new PointF(0, 0));
    }

    /**
     * Setup the animation using the given drawables, animating
     * with a different duration for each frame
     *
     * @param resources to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation is repeated
     * @param repeatCount how many times the animation should repeat, INFINITE for infinite
     * @param background drawables that should always remain visible
     */
    public synchronized void setup(DrawableSprites[] resources, long[] durationPerFrame,
            RepeatMode repeatMode, int repeatCount, DrawableSprites[] background) {
        // Any previously set drawables, and their backgrounds, are queued for unloading before the
        // new ones replace them.
        stageUnloadTextures();
        List drawable = new ArrayList<>();
        if (background != null) {
            mBackgroundResources = new BitmapTexture[background.length];
            for (int i = 0; i < mBackgroundResources.length; i++) {
                mBackgroundResources[i] = new DrawableTexture(mRenderer, background[i]);
                mBackgroundResources[i].setDisplayOrientation(mDisplayOrientation);
            }
            // Backgrounds are added to the draw list ahead of the frames.
            drawable.addAll(Arrays.asList(mBackgroundResources));
        }
        mResources = new BitmapTexture[resources.length];
        for (int i = 0; i < mResources.length; i++) {
            mResources[i] = new DrawableTexture(mRenderer, resources[i]);
            mResources[i].setDisplayOrientation(mDisplayOrientation);
        }
        drawable.addAll(Arrays.asList(mResources));
        mBatchDraw.clearDrawList();
        mBatchDraw.setDrawList(drawable);
        mDurationPerFrame = durationPerFrame;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        // Loading waits for the next onPreDraw.
        mLoadRequired = true;
        if (Util.VERBOSE) {
            Log.v(TAG, "setup -> " + this.toString());
        }
    }

    /**
     * Setup the animation using the given bitmaps, animating
     * with a different duration for each frame
     *
     * @param bitmaps to animate
     * @param durationPerFrame in ms
     * @param repeatMode if the animation should restart or reverse if the animation is repeated
     * @param repeatCount how many times the animation should repeat, INFINITE for infinite
     * @param background bitmaps that should always remain visible
     */
    public synchronized void setup(Bitmap[] bitmaps, long[] durationPerFrame,
            RepeatMode repeatMode, int repeatCount, Bitmap[] background) {
        // Any previously set bitmaps, and their backgrounds, are queued for unloading before the
        // new ones replace them.
        stageUnloadTextures();
        List drawable = new ArrayList<>();
        if (background != null) {
            mBackgroundBitmaps = new BitmapTexture[background.length];
            for (int i = 0; i < mBackgroundBitmaps.length; i++) {
                mBackgroundBitmaps[i] = new BitmapTexture(mRenderer);
                mBackgroundBitmaps[i].setBitmap(background[i]);
                mBackgroundBitmaps[i].setDisplayOrientation(mDisplayOrientation);
            }
            drawable.addAll(Arrays.asList(mBackgroundBitmaps));
        }
        mBitmaps = new BitmapTexture[bitmaps.length];
        for (int i = 0; i < mBitmaps.length; i++) {
            mBitmaps[i] = new BitmapTexture(mRenderer);
            mBitmaps[i].setBitmap(bitmaps[i]);
            mBitmaps[i].setDisplayOrientation(mDisplayOrientation);
        }
        drawable.addAll(Arrays.asList(mBitmaps));
        mBatchDraw.setDrawList(drawable);
        mDurationPerFrame = durationPerFrame;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mLoadRequired = true;
        if (Util.VERBOSE) {
            Log.v(TAG, "setup -> " + this.toString());
        }
    }

    /**
     * Starts the animation, restarting it if already started
     */
    public synchronized void startAnimation() {
        mCurrentCount = 0;
        mReverseUpdate = false;
        mAnimating = true;
        mCurrentTextureIdx = 0;
        // A visible texture starts timing now. Otherwise the start time is 0, so elapsed time
        // equals the full uptime.
        mStartTime = mVisible ? SystemClock.uptimeMillis() : 0;
    }

    /**
     * Stops the animation, resets it to the first frame and unloads the textures
     */
    public synchronized void stopAnimation() {
        // When the animation is not running, stopping it only unloads the textures.
        if (!mAnimating) {
            unloadTexture();
            return;
        }
        mCurrentCount = 0;
        mReverseUpdate = false;
        mAnimating = false;
        mCurrentTextureIdx = 0;
        mStartTime = 0;
        unloadTexture();
    }

    /**
     * Sets a callback that gets called during updates to the animation
     *
     * @param callback to get called
     */
    public synchronized void setAnimationCallback(AnimationCallback callback) {
        mCallback = callback;
    }

    /**
     * Set the repeat mode of the animation
     *
     * @param repeatMode to use
     */
    public synchronized void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    /**
     * Set the repeat count of the animation
     *
     * @param repeatCount to use
     */
    public synchronized void setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
    }

    /**
     * Old textures are queued here rather than unloaded at once, so the unload runs in the next
     * onPreDraw along with the load of the new set. Only the kind of texture being replaced is
     * queued.
     */
    private void stageUnloadTextures() {
        /* Queue the current textures, so they get unloaded
         * in the next onPreDraw
         */
        if (mResources != null) {
            // Foreground and background textures go into one queue. Arrays.copyOf pads the extra
            // slots with null, and arraycopy then fills them. With 3 frames and 1 background the
            // queue is 4 long, and the background sits at index 3. With no background the queue is
            // the frame array itself.
            mResourceUnloads = mBackgroundResources != null
                    ? Arrays.copyOf(mResources, mResources.length + mBackgroundResources.length)
                    : mResources;
            if (mBackgroundResources != null) {
                System.arraycopy(mBackgroundResources, 0,
                        mResourceUnloads, mResources.length, mBackgroundResources.length);
            }
            mResources = null;
            mBackgroundResources = null;
        }
        if (mBitmaps != null) {
            mBitmapUnloads = mBackgroundBitmaps != null
                    ? Arrays.copyOf(mBitmaps, mBitmaps.length + mBackgroundBitmaps.length)
                    : mBitmaps;
            if (mBackgroundBitmaps != null) {
                System.arraycopy(mBackgroundBitmaps, 0,
                        mBitmapUnloads, mBitmaps.length, mBackgroundBitmaps.length);
            }
            mBitmaps = null;
            mBackgroundBitmaps = null;
        }
    }

    private void updateCurrentFrame() {
        long currentTime = SystemClock.uptimeMillis(),
                duration = currentTime - mStartTime;

        // Use the drawable textures if set, otherwise the bitmap textures
        BitmapTexture[] textures = mResources != null ? mResources : mBitmaps;
        BitmapTexture[] background = mResources != null ? mBackgroundResources : mBackgroundBitmaps;

        if (!mReverseUpdate) {
            // The end time of the current frame is the sum of the durations up to and including
            // it. With {100, 200, 300} and index 1 it is 300 ms. The durations array must be at
            // least as long as the frame array.
            long frameDuration = 0;
            // If more than the frame duration has elapsed to this frame, increment it
            for (int i = 0; i <= mCurrentTextureIdx; i++) {
                frameDuration += mDurationPerFrame[i];
            }
            // The index moves by at most one frame per call. If several frame durations have
            // passed since the last draw, it catches up over the next calls.
            if (duration > frameDuration) {
                mCurrentTextureIdx++;
            }

            if (mCurrentTextureIdx >= textures.length) {
                // A pass counts as finished once the index runs past the last frame. The animation
                // only ends when the finished passes exceed the repeat count, so a count of 0
                // plays once and 2 plays three times. The INFINITE check is needed because every
                // count is greater than -1.
                mCurrentCount++;
                /* If the current repeat is greater than the amount wanted
                 * and it's not infinite
                 */
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    mAnimating = false;
                    // The index is clamped back to the last frame so the visibility loop below
                    // keeps that frame shown after the animation ends.
                    mCurrentTextureIdx = textures.length - 1;
                    if (mCallback != null) {
                        mCallback.onAnimationEnd();
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onAnimationRepeat();
                    }
                    // Elapsed time is measured from the start of the current pass, so it restarts
                    // at zero for each repeat.
                    mStartTime = currentTime;
                    switch (mRepeatMode) {
                    case RESTART:
                        mCurrentTextureIdx = 0;
                        break;
                    case REVERSE:
                        mReverseUpdate = true;
                        mCurrentTextureIdx = textures.length - 1;
                        break;
                    default:
                        break;
                    }
                }
            }
        } else {
            // Going backwards, the end time is summed from the last duration down to the current
            // index. With {100, 200, 300} and index 1 it is 500 ms. This makes the reverse pass
            // take as long as the forward pass.
            long frameDuration = 0;
            // If more than the frame duration has elapsed to this frame, decrement it
            for (int i = mDurationPerFrame.length - 1; i >= mCurrentTextureIdx; i--) {
                frameDuration += mDurationPerFrame[i];
            }
            if (duration > frameDuration) {
                mCurrentTextureIdx--;
            }

            if (mCurrentTextureIdx < 0) {
                mCurrentCount++;
                /* If the current repeat is greater than the amount wanted
                 * and it's not infinite
                 */
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    mAnimating = false;
                    // The index is clamped to the first frame, which was the last one shown on the
                    // reverse pass.
                    mCurrentTextureIdx = 0;
                    if (mCallback != null) {
                        mCallback.onAnimationEnd();
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onAnimationRepeat();
                    }
                    mStartTime = currentTime;
                    switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = false;
                        mCurrentTextureIdx = 0;
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // Keep visible all the background textures
        if (background != null) {
            // Background textures are shown on every update, whatever the current frame.
            for (BitmapTexture texture : background) {
                texture.setVisibility(true);
            }
        }

        // Activate the texture at mCurrentTextureIdx, and deactivate the others
        for (int i = 0; i < textures.length; i++) {
            // Exactly one frame is visible at a time, the one at the current index.
            textures[i].setVisibility(i == mCurrentTextureIdx);

        }
        if (Util.VERBOSE) {
            Log.v(TAG, "updateCurrentFrame -> " + this.toString());
        }
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("resources:")
                .append(mResources != null ? mResources.length : "0")
                .append(" bitmaps:")
                .append(mBitmaps != null ? mBitmaps.length : "0")
                .append(" durations:")
                .append(mDurationPerFrame != null ? mDurationPerFrame.length : "0")
                .append(" unloadRes:")
                .append(mResourceUnloads != null ? mResourceUnloads.length : "0")
                .append(" unloadBmps:")
                .append(mBitmapUnloads != null ? mBitmapUnloads.length : "0")
                .append(" repeatMode:")
                .append(mRepeatMode)
                .append(" repeatCount:")
                .append(mRepeatCount)
                .append(" animating:")
                .append(mAnimating)
                .append(" currentIdx:")
                .append(mCurrentTextureIdx)
                .toString();
    }

    /**
     * Mode for repeating the animation
     */
    public enum RepeatMode {
        REVERSE, RESTART
    }

    /**
     * Interface for receiving animation updates
     */
    public interface AnimationCallback {
        /**
         * Called when the animation has ended
         */
        public abstract void onAnimationEnd();

        /**
         * Called for every repeat of the animation
         */
        public abstract void onAnimationRepeat();
    }
}
