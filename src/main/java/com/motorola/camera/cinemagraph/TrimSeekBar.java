/*
 * A View that draws a strip of thumbnails with a trimmable frame selection and sweeps a play head
 * across that selection. onSizeChanged and setFrameCount derive the pixel width per frame and the
 * selection rectangle. updatePlaybackAnimator turns that rectangle into a ValueAnimator whose
 * value is the play head x, and mPlaybackListener maps that x back to a frame for
 * OnFrameUpdateCallback. Touches pass through a GestureDetector to GestureListener, which drags a
 * handle, reports selection frames while dragging, and commits on lift through setSelectionStart
 * or setSelectionEnd. play and stop post to a background handler thread that only release ends.
 */
package com.motorola.camera.cinemagraph;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.motorola.camera.R;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.util.List;

public class TrimSeekBar extends View {

    /**
     * Marker annotation for int fields and parameters that hold one of the HANDLE_ constants; it
     * carries no checks of its own.
     */
    public @interface Handle {}

    public interface OnFrameUpdateCallback {
        /**
         * On frame update callback to be implemented by whoever instantiates the SeekBar. This
         * callback gets fired whenever playback "seeks" to a new frame.
         * @param frame Current playback frame while playing back as an animation. If currently a
         *              trimming handle is touched, this becomes the current playback frame instead.
         * @param isSelectionFrame Flag indicating if this frame corresponds to the user selected
         *                         frame or the animation frame.
         */
        void onFrameUpdate(int frame, boolean isSelectionFrame);
    }

    public interface OnTimelineEditCallback {
        void onTimelineEdited(int timelineStartFrame, int timelineEndFrame);
    }

    public interface OnTrimCallback {
        void onTrim(boolean trimming);
    }

    /**
     * Sentinel for GestureListener.mCurrentSelectedFrame when no handle is held.
     */
    private static final int NO_FRAME = -1;
    /**
     * Used as milliseconds per frame, because the animator duration is frames times this interval.
     */
    private static final int DEFAULT_FRAME_INTERVAL = 66;

    /**
     * These sizes are in dp; init multiplies each by the display density before use.
     */
    private static final float PLAY_HEAD_WIDTH = 1.f;
    private static final float HANDLE_WIDTH = 6.f;
    private static final float HANDLE_HEIGHT_PERCENTAGE = 0.5f;
    /**
     * The touched handle is drawn at this fraction of the strip height, taller than the idle
     * handle's 0.5.
     */
    private static final float HANDLE_ACTIVE_HEIGHT_PERCENTAGE = 5.f / 6.f;
    private static final float MIN_WIDTH = 2.0f;
    private static final float THUMB_SPACING = 2.f;

    /**
     * Handle ids; the switches also list HANDLE_START | HANDLE_END, which is 3.
     */
    private static final int HANDLE_NONE = 0;
    private static final int HANDLE_START = 1;
    private static final int HANDLE_END = 2;

    /**
     * Created on the first updatePlaybackAnimator call; it animates x from the selection's left
     * edge to its right edge.
     */
    private ValueAnimator mPlaybackAnimator;
    private ValueAnimator.AnimatorUpdateListener mPlaybackListener;
    /**
     * Runs play and stop work on the "Animator" thread created in init.
     */
    private Handler mPlaybackHandler;

    private Paint mBackgroundPaint;
    private Paint mHandlePaint;
    private Paint mOutsideShadowPaint;
    /**
     * One source crop shared by every thumbnail, computed from the first bitmap in
     * updateThumbDimens.
     */
    private Rect mAuxBitmapRect;
    /**
     * Selection bounds in pixels: left is the start frame's left edge, right is the end frame's
     * right edge.
     */
    private RectF mSelectionRect;
    /**
     * Scratch rectangle reused for every shape in onDraw so drawing allocates nothing.
     */
    private RectF mAuxDrawRect;
    /**
     * Padding-inset area, further narrowed by half a handle on each side so handles centred on the
     * selection edges stay inside the view.
     */
    private Rect mDrawableRect;

    private List<Bitmap> mThumbList;
    private OnFrameUpdateCallback mFrameCallback;
    private OnTimelineEditCallback mTimelineCallback;
    private OnTrimCallback mTrimCallback;
    private GestureListener mGestureListener;
    private GestureDetector mDetector;

    /**
     * The selection frame indices are inclusive, so a full selection is 0 to mTotalFrameCount - 1.
     */
    private int mTotalFrameCount;
    private int mFrameInterval;
    private int mCurrentFrame;
    private int mSelectionStartFrame;
    private int mSelectionEndFrame;
    @Handle private int mActiveHandle;
    /**
     * Extra milliseconds per frame, added to mFrameInterval when the loop duration is computed.
     */
    private long mDrawDurationAdjust = 0;

    private float mHandleActiveHeight;
    private float mHandleHeight;
    private float mHandleWidth;
    private float mMinSelectionWidth;
    private float mThumbSpacing;
    private float mThumbWidth;
    /**
     * Pixels per frame, which is zero until both size and frame count are known.
     */
    private float mFrameWidth;
    private float mPlayHeadWidth;
    private float mPlayHeadPosition;

    private boolean mIsPlaying;
    private boolean mIsBounce;
    private boolean mDrawPlayHead;

    /**
     * Only the first draw duration update after an edit is applied; further updates are ignored
     * until the next edit.
     */
    private boolean mAllowDrawDurationUpdate;

    public TrimSeekBar(Context context) {
        super(context);
        init();
    }

    public TrimSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrimSeekBar(Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Resets all state and builds paints, the gesture detector, the playback thread and the
     * animator listener; every constructor calls it.
     */
    private void init() {
        float density = DisplayMetricsHelper.getDisplayMetrics(getContext()).density;

        mDrawPlayHead = true;
        mIsBounce = false;
        mAllowDrawDurationUpdate = true;

        mIsPlaying = false;

        mTotalFrameCount = 0;
        mSelectionStartFrame = 0;
        mSelectionEndFrame = 0;
        mCurrentFrame = 0;
        mFrameInterval = DEFAULT_FRAME_INTERVAL;
        mActiveHandle = HANDLE_NONE;

        mPlayHeadPosition = 0.f;
        mFrameWidth = 0.f;
        mThumbWidth = 0.f;
        // For example, density 2.0 gives a 12 px handle and a 2 px play head.
        mPlayHeadWidth = density * PLAY_HEAD_WIDTH;
        mHandleWidth = density * HANDLE_WIDTH;
        mHandleHeight = 0.f;
        mHandleActiveHeight = 0.f;
        mMinSelectionWidth = density * MIN_WIDTH;
        mThumbSpacing = density * THUMB_SPACING;

        mSelectionRect = new RectF();
        mAuxDrawRect = new RectF();
        mAuxBitmapRect = new Rect();
        mDrawableRect = new Rect();

        mOutsideShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandlePaint.setStyle(Paint.Style.FILL);

        int outsideShadowColor = getResources().getColor(R.color.cinemagraph_outside_shadow);
        int handleColor = getResources().getColor(R.color.cinemagraph_handle);

        mBackgroundPaint.setColor(Color.BLACK);
        mOutsideShadowPaint.setColor(outsideShadowColor);
        mHandlePaint.setColor(handleColor);

        // This must follow the mHandleWidth assignment, because the listener's constructor reads
        // it for its touch area.
        mGestureListener = new TrimSeekBar.GestureListener();
        mDetector = new GestureDetector(getContext(), mGestureListener);
        mDetector.setIsLongpressEnabled(false);

        // The thread starts here and stops only when release quits its looper.
        HandlerThread handlerThread = new HandlerThread("Animator");
        handlerThread.start();
        mPlaybackHandler = new Handler(handlerThread.getLooper());

        // Runs on each animator tick, ignoring ticks once stop has cleared mIsPlaying.
        mPlaybackListener = updatedAnimation -> {
            if (!isPlaying()) {
                return;
            }

            mPlayHeadPosition = (float) updatedAnimation.getAnimatedValue();

            // For example, a left of 10, a frame width of 20 and x = 75 give (65 / 20) truncated
            // to frame 3.
            int frame =
                    (int) ((mPlayHeadPosition - mDrawableRect.left) / mFrameWidth);

            // The animation ends at mSelectionRect.right, which would map to end frame + 1; with
            // selection 0..9 the final value gives 10, clamped to 9.
            frame = Math.max(mSelectionStartFrame, Math.min(mSelectionEndFrame, frame));

            // Listeners hear only frame changes, not every tick.
            if (frame != mCurrentFrame) {
                mCurrentFrame = frame;
                if (mFrameCallback != null) {
                    mFrameCallback.onFrameUpdate(frame, false);
                }
            }

            invalidate();
        };
    }

    /**
     * The drawable rect goes first, since the selection, thumbnail and handle sizes all read it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateDrawableRect(w, h);
        updateSelectionDimens();
        updateThumbDimens();
        updateHandleDimens();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw main background --------------------------------------------------------------------
        canvas.drawRect(mDrawableRect, mBackgroundPaint);

        // Draw background thumbnails -------------------------------------------------------------
        float currentThumbStart;
        if (hasThumbnails()) {
            for (int i = 0; i < mThumbList.size(); i++) {
                Bitmap bitmap = mThumbList.get(i);
                // Each slot after the first adds one spacing, so the last thumbnail ends exactly
                // at the right edge; for example, width 56.8 and spacing 4 put thumbnail 2 at left
                // + 121.6.
                currentThumbStart = mDrawableRect.left + i * (mThumbWidth + (i > 0 ? mThumbSpacing : 0));
                mAuxDrawRect.set(currentThumbStart,
                        mDrawableRect.top,
                        currentThumbStart + mThumbWidth,
                        mDrawableRect.bottom);
                // Every bitmap is scaled from the same crop into its slot.
                canvas.drawBitmap(bitmap,
                        mAuxBitmapRect,
                        mAuxDrawRect,
                        null);
            }
        }

        // Draw play head -------------------------------------------------------------------------
        if (mDrawPlayHead) {
            // The play head is clamped so that it stays fully visible at both ends of the strip.
            float playHeadLeft = Math.max(mDrawableRect.left, Math.min(mDrawableRect.right - mPlayHeadWidth, mPlayHeadPosition));
            mAuxDrawRect.set(
                    playHeadLeft,
                    mDrawableRect.top,
                    playHeadLeft + mPlayHeadWidth,
                    mDrawableRect.bottom);
            canvas.drawRect(mAuxDrawRect, mHandlePaint);
        }

        // Draw outside shadow --------------------------------------------------------------------
        if (mSelectionRect.left > mDrawableRect.left) {
            mAuxDrawRect.set(mDrawableRect.left,
                    mDrawableRect.top,
                    mSelectionRect.left,
                    mDrawableRect.bottom);
            canvas.drawRect(mAuxDrawRect, mOutsideShadowPaint);
        }

        if (mSelectionRect.right < mDrawableRect.right) {
            mAuxDrawRect.set(mSelectionRect.right,
                    mDrawableRect.top,
                    mDrawableRect.right,
                    mDrawableRect.bottom);
            canvas.drawRect(mAuxDrawRect, mOutsideShadowPaint);
        }

        // Draw start handle ----------------------------------------------------------------------
        float startCornerRadius = mHandleWidth / 2.0f;
        // Half the vertical gap centres the handle; with a 60 px strip an idle handle (30 px) gets
        // 15 px margins and an active one (50 px) gets 5 px. While the heights are still 0 the
        // handle has no height.
        float startHeightDiff = (mSelectionRect.height() -  (mActiveHandle == HANDLE_START ? mHandleActiveHeight : mHandleHeight)) / 2.0f;
        // The handle is centred on the selection edge, half its width on each side.
        mAuxDrawRect.set(mSelectionRect.left - startCornerRadius,
                mSelectionRect.top + startHeightDiff,
                mSelectionRect.left + startCornerRadius,
                mSelectionRect.bottom - startHeightDiff);
        canvas.drawRoundRect(mAuxDrawRect,
                startCornerRadius,
                startCornerRadius,
                mHandlePaint);

        // Draw end handle ------------------------------------------------------------------------
        float endCornerRadius = mHandleWidth / 2.0f;
        float endHeightDiff = (mSelectionRect.height() - (mActiveHandle == HANDLE_END ? mHandleActiveHeight : mHandleHeight)) / 2.0f;
        mAuxDrawRect.set(mSelectionRect.right - endCornerRadius,
                mSelectionRect.top + endHeightDiff,
                mSelectionRect.right + endCornerRadius,
                mSelectionRect.bottom - endHeightDiff);
        canvas.drawRoundRect(mAuxDrawRect,
                endCornerRadius,
                endCornerRadius,
                mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a lift the detector's result comes from tap-up or fling callbacks, which
        // GestureListener leaves at their false defaults, so onUp is called by hand. A down that
        // misses both handles returns false, so the view receives no more events for that gesture.
        boolean result = mDetector.onTouchEvent(event);
        if (!result && event.getAction() == MotionEvent.ACTION_UP) {
            result = mGestureListener.onUp(event);
        }
        return result;
    }

    private void updateHandleDimens() {
        // Handle heights are set only here, when the view is sized or the frame count changes. If
        // no frame count is known yet, they stay 0.
        if (mDrawableRect.width() == 0 || mDrawableRect.height() == 0 || mTotalFrameCount == 0) {
            return;
        }
        // For example, a 60 px strip gives 30 px idle and 50 px active handles.
        mHandleHeight = mDrawableRect.height() * HANDLE_HEIGHT_PERCENTAGE;
        mHandleActiveHeight = mDrawableRect.height() * HANDLE_ACTIVE_HEIGHT_PERCENTAGE;
    }

    private void updateDrawableRect(int w, int h) {
        if (w == 0 || h == 0) {
            mDrawableRect.set(0, 0, 0, 0);
        } else {
            // Half the handle width is truncated to whole pixels, so a 13 px handle insets by 6.
            int halfHandle = (int) (mHandleWidth / 2.f);
            mDrawableRect.set(
                    getPaddingLeft() + halfHandle,
                    getPaddingTop(),
                    w - getPaddingRight() - halfHandle,
                    h - getPaddingBottom());
        }
    }

    private void updateSelectionDimens() {
        if (mDrawableRect.width() == 0 || mDrawableRect.height() == 0 || mTotalFrameCount == 0) {
            return;
        }
        // For example, 300 px and 30 frames give 10 px per frame.
        mFrameWidth = mDrawableRect.width() * 1.f / mTotalFrameCount;

        mSelectionRect.top = mDrawableRect.top;
        mSelectionRect.bottom = mDrawableRect.bottom;
        mSelectionRect.left = mDrawableRect.left + mFrameWidth * mSelectionStartFrame;
        // Adding 1 includes the end frame itself: start 2 and end 5 give left + 20 to left + 60 at
        // 10 px per frame.
        mSelectionRect.right = mDrawableRect.left + mFrameWidth * (mSelectionEndFrame + 1);

        // The animator is refreshed whenever the selection geometry is recomputed.
        updatePlaybackAnimator();
    }

    private void updateThumbDimens() {
        if (mDrawableRect.width() == 0 || mDrawableRect.height() == 0 || !hasThumbnails()) {
            return;
        }
        // Spacing goes only between thumbnails; for example, 300 px, 5 thumbnails and 4 px spacing
        // give (300 - 16) / 5 = 56.8 px each.
        mThumbWidth = (mDrawableRect.width() - (mThumbList.size() - 1) * mThumbSpacing) * 1.f
                / mThumbList.size();

        // All thumbnails are assumed to share the size of the first one, so a single centered
        // source rect is used for all of them.
        float thumbAspect = mThumbWidth / mDrawableRect.height();
        Bitmap currentBitmap = mThumbList.get(0);
        float currentBitmapAspect =
                currentBitmap.getWidth() * 1.f / currentBitmap.getHeight();

        float currentLeft;
        float currentTop;
        float currentRight;
        float currentBottom;

        // Centre crop that keeps the slot's aspect: a bitmap wider than the slot uses full height
        // and a centred strip of width. For a 400x300 bitmap and slot aspect 0.5 the crop is 150
        // wide from x 125, giving 125,0,275,300.
        if (currentBitmapAspect > thumbAspect) {
            currentBottom = currentBitmap.getHeight();
            currentRight = currentBottom * thumbAspect;
            currentTop = 0;
            currentLeft = (currentBitmap.getWidth() - currentRight) / 2f;
        } else {
            currentRight = currentBitmap.getWidth();
            currentBottom = currentRight / thumbAspect;
            currentLeft = 0;
            currentTop = (currentBitmap.getHeight() - currentBottom) / 2f;
        }

        // Turns the computed width and height into right and bottom coordinates.
        currentRight += currentLeft;
        currentBottom += currentTop;

        mAuxBitmapRect.set((int) currentLeft, (int) currentTop, (int) currentRight, (int) currentBottom);
    }

    /**
     * Later calls stop running playback before changing the range and do not restart it; callers
     * such as setBounceLoop call play afterwards.
     */
    private void updatePlaybackAnimator() {
        if (mPlaybackAnimator == null) {
            mPlaybackAnimator = ValueAnimator.ofFloat(mSelectionRect.left, mSelectionRect.right);
            mPlaybackAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mPlaybackAnimator.addUpdateListener(mPlaybackListener);
        } else {
            if (isPlaying()) {
                stop();
            }
            mPlaybackAnimator.setFloatValues(mSelectionRect.left, mSelectionRect.right);
        }
        // For example, frames 2..5 at 66 ms with no adjustment give 4 * 66 = 264 ms per sweep.
        long duration = (mSelectionEndFrame - mSelectionStartFrame + 1) * (mFrameInterval + mDrawDurationAdjust);
        mPlaybackAnimator.setDuration(duration);

        // REVERSE makes the play head sweep back and forth instead of jumping back to the start.
        mPlaybackAnimator.setRepeatMode(!mIsBounce ? ValueAnimator.RESTART : ValueAnimator.REVERSE);
    }

    public void setOnFrameUpdateCallback(OnFrameUpdateCallback frameCallback) {
        mFrameCallback = frameCallback;
    }

    public void setOnTimelineEditCallback(TrimSeekBar.OnTimelineEditCallback callback) {
        mTimelineCallback = callback;
    }

    public void setOnTrimCallback(TrimSeekBar.OnTrimCallback callback) {
        mTrimCallback = callback;
    }

    private void setActiveHandle(@Handle int selectedHandle) {
        mActiveHandle = selectedHandle;
        invalidate();
    }

    private void clearActiveHandle() {
        mActiveHandle = HANDLE_NONE;
        invalidate();
    }

    public boolean isSelectionActive() {
        return mActiveHandle == HANDLE_START || mActiveHandle == HANDLE_END;
    }

    public synchronized void setFrameInterval(int frameInterval) {
        mFrameInterval = frameInterval;
        updatePlaybackAnimator();
    }

    /**
     * Resets the selection to the whole range; with a count of 0 the end becomes -1 and the size
     * updates return early.
     */
    public synchronized void setFrameCount(int frameCount) {
        mTotalFrameCount = frameCount;
        mSelectionStartFrame = 0;
        mSelectionEndFrame = frameCount - 1;

        updateSelectionDimens();
        updateHandleDimens();
        invalidate();
    }

    /**
     * A changed frame only fires the timeline callback, while an unchanged frame restarts
     * playback. The geometry update can stop playback while sized, and this path does not restart
     * it.
     */
    public synchronized void setSelectionStart(int startFrame) {
        int oldFrame = mSelectionStartFrame;
        mSelectionStartFrame = startFrame;

        updateSelectionDimens();
        invalidate();

        if (oldFrame != startFrame) {
            // Fire timeline edited event
            if (mTimelineCallback != null) {
                mTimelineCallback.onTimelineEdited(startFrame, getSelectionEndFrame());
            }
        } else {
            // Simply replays the animation from beginning
            play();
        }
    }

    /**
     * Mirrors setSelectionStart for the end frame.
     */
    public synchronized void setSelectionEnd(int endFrame) {
        int oldFrame = mSelectionEndFrame;
        mSelectionEndFrame = endFrame;

        updateSelectionDimens();
        invalidate();

        if (oldFrame != endFrame) {
            // Fire timeline edited event
            if (mTimelineCallback != null) {
                mTimelineCallback.onTimelineEdited(getSelectionStartFrame(), endFrame);
            }
        } else {
            // Simply replays the animation from beginning
            play();
        }
    }


    public synchronized int getSelectionStartFrame() {
        return mSelectionStartFrame;
    }

    public synchronized int getSelectionEndFrame() {
        return mSelectionEndFrame;
    }

    /**
     * Stores the list as given and recomputes the crop from its first bitmap.
     */
    public synchronized void setThumbnails(List<Bitmap> thumbs) {
        mThumbList = thumbs;
        updateThumbDimens();

        invalidate();
    }

    public synchronized boolean hasThumbnails() {
        return mThumbList != null && mThumbList.size() > 0;
    }

    /**
     * After recycling, the list is dropped, so hasThumbnails is false and onDraw skips thumbnails.
     */
    public synchronized void recycleThumbnails() {
        if (!hasThumbnails()) {
            return;
        }
        for (Bitmap b : mThumbList) {
            if (!b.isRecycled()) {
                b.recycle();
            }
        }
        mThumbList = null;
    }

    /**
     * mIsPlaying is set at once, while the animator actually starts later on the handler thread.
     */
    public synchronized void play() {
        if (mPlaybackHandler == null) {
            return;
        }
        mPlaybackHandler.post(() -> {
            if (mPlaybackAnimator != null) {
                mDrawPlayHead = true;
                mPlaybackAnimator.start();
            }
        });
        mIsPlaying = true;
    }

    /**
     * The play head is hidden on the handler thread when the animator is cancelled.
     */
    public synchronized void stop() {
        if (mPlaybackHandler == null) {
            return;
        }
        mPlaybackHandler.post(() -> {
            if (mPlaybackAnimator != null) {
                mDrawPlayHead = false;
                mPlaybackAnimator.cancel();
            }
        });
        mIsPlaying = false;
    }

    public synchronized boolean isPlaying() {
        // Both are needed, so isPlaying is false before the first sizing creates the animator even
        // after play.
        return mPlaybackAnimator != null && mIsPlaying;
    }

    /**
     * Ends the view's playback resources: recycles thumbnails, stops, detaches the tick listener,
     * then drops queued work and ends the thread.
     */
    public synchronized void release() {
        recycleThumbnails();
        if (isPlaying()) {
            stop();
        }

        if (mPlaybackAnimator != null) {
            mPlaybackAnimator.removeAllUpdateListeners();
        }
        if (mPlaybackHandler != null) {
            mPlaybackHandler.removeCallbacksAndMessages(null);
            mPlaybackHandler.getLooper().quitSafely();
        }
    }

    /**
     * Stretches each frame to the measured draw time. For example, 90 ms against a 66 ms interval
     * gives an adjustment of 24, so 90 ms per frame. The gate closes only once an animator exists,
     * and onDown reopens it.
     */
    public synchronized void updateDrawDuration(long drawDuration) {
        if (!mAllowDrawDurationUpdate) {
            return;
        }

        mDrawDurationAdjust = Math.max(drawDuration - mFrameInterval, 0);

        if (mPlaybackAnimator != null) {
            long duration = (mSelectionEndFrame - mSelectionStartFrame + 1) * (mFrameInterval + mDrawDurationAdjust);
            mPlaybackAnimator.setDuration(duration);
            mAllowDrawDurationUpdate = false;
        }
    }

    /**
     * Stops playback and reports the frame with isSelectionFrame true, so the host shows the
     * dragged frame instead of animation frames.
     */
    public void onSelectionChanged(int frame) {
        if (isPlaying()) {
            stop();
        }
        if (mFrameCallback != null) {
            mFrameCallback.onFrameUpdate(frame, true);
        }
    }

    /**
     * Rebuilds the animator with the new repeat mode and restarts playback.
     */
    public synchronized void setBounceLoop(boolean bounce) {
        mIsBounce = bounce;
        updatePlaybackAnimator();
        play();
    }

    /**
     * Turns a down, scroll and up sequence on a handle into a live drag of mSelectionRect,
     * committing whole frames on lift.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Multiplies the horizontal size of the touchable areas for the trimming handles.
         */
        private static final float EXTRA_TOUCH_PERCENTAGE = 1.9f;

        /**
         * Flag indicating whether the selection should be moving.
         */
        private boolean mShouldMove = true;

        /**
         * The currently selected handle, updated on down and used on up.
         */
        private @Handle int mCurrentSelectedHandle = HANDLE_NONE;

        /**
         * The currently selected frame, updated on down and used on up.
         */
        private int mCurrentSelectedFrame = NO_FRAME;

        /**
         * The extra touchable area to expand the handle width.
         */
        private float mExtraTouchArea;

        GestureListener() {
            // Initializes full horizontal touch area (extra touchable area included)
            mExtraTouchArea = (mHandleWidth * EXTRA_TOUCH_PERCENTAGE) / 2.f;
        }

        /**
         * The start handle is tested first, so where the two touch areas overlap the start handle
         * wins.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Checks if start container is touched
            if (trimHandleContainsInput(e, HANDLE_START)) {
                mCurrentSelectedHandle = HANDLE_START;
                mCurrentSelectedFrame = mSelectionStartFrame;
            } else if (trimHandleContainsInput(e, HANDLE_END)) {
                mCurrentSelectedHandle = HANDLE_END;
                mCurrentSelectedFrame = mSelectionEndFrame;
            } else {
                mCurrentSelectedHandle = HANDLE_NONE;
                mCurrentSelectedFrame = NO_FRAME;
                return false;
            }
            // Stops playback for the drag and lets the next draw duration measurement apply again.
            stop();
            mAllowDrawDurationUpdate = true;
            setActiveHandle(mCurrentSelectedHandle);
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX,
                float distanceY) {
            // onTrim(true) fires on every scroll event, not just the first.
            if (mTrimCallback != null) {
                mTrimCallback.onTrim(true);
            }

            if (!mShouldMove && trimHandleContainsInput(currentEvent, mCurrentSelectedHandle)) {
                mShouldMove = true;
            }

            if (!mShouldMove) {
                return false;
            }

            // At least 3 frames, or enough whole frames to cover the minimum width plus a handle;
            // with 10 px frames, 4 px minimum and a 12 px handle, ceil(1.6) = 2 is raised to 3,
            // giving 30 px.
            float minimumSelection = Math.max(3, (float) Math.ceil(
                            (mMinSelectionWidth + mHandleWidth) / (mFrameWidth)))
                            * mFrameWidth;

            int frame;
            switch (mCurrentSelectedHandle) {
                case HANDLE_START:
                    // GestureDetector's distanceX is the previous x minus the current x, so
                    // subtracting it follows the finger; the result is clamped between the strip's
                    // left edge and the minimum distance from the right edge.
                    float start = Math.min(mSelectionRect.right - minimumSelection,
                            Math.max(mSelectionRect.left - distanceX, mDrawableRect.left));
                    mSelectionRect.left = start;
                    mShouldMove = start <= mSelectionRect.right - minimumSelection;
                    // Rounds to the nearest frame boundary; an offset of 37 px at 10 px per frame
                    // gives frame 4.
                    frame = Math.max(0, Math.min(Math.round(
                            (mSelectionRect.left - mDrawableRect.left) / mFrameWidth),
                            mTotalFrameCount - 1));
                    break;
                case HANDLE_END:
                    float end = Math.max(mSelectionRect.left + minimumSelection,
                            Math.min(mSelectionRect.right - distanceX, mDrawableRect.right));
                    mSelectionRect.right = end;
                    mShouldMove = end >= mSelectionRect.left + minimumSelection;
                    // The right edge lies after the end frame, so 1 is subtracted: an offset of 60
                    // px gives 6 - 1 = frame 5.
                    frame = Math.max(0,
                            Math.min(
                                    Math.round((mSelectionRect.right - mDrawableRect.left) / mFrameWidth) - 1,
                                    mTotalFrameCount - 1));
                    break;
                case HANDLE_NONE:
                case HANDLE_START | HANDLE_END:
                default:
                    return false;

            }

            // Only a new frame stops playback and notifies the host.
            if (mCurrentSelectedFrame != frame) {
                mCurrentSelectedFrame = frame;
                onSelectionChanged(mCurrentSelectedFrame);
            }

            invalidate();
            return true;
        }

        /**
         * Commits the dragged frame, and the setters snap mSelectionRect back to frame boundaries.
         * A tap without scrolling leaves the frame unchanged, so the setter simply restarts
         * playback.
         */
        public boolean onUp(MotionEvent e) {
            if (mTrimCallback != null) {
                mTrimCallback.onTrim(false);
            }
            clearActiveHandle();
            switch (mCurrentSelectedHandle) {
                case HANDLE_START:
                    setSelectionStart(mCurrentSelectedFrame);
                    break;
                case HANDLE_END:
                    setSelectionEnd(mCurrentSelectedFrame);
                    break;
                case HANDLE_NONE:
                case HANDLE_START | HANDLE_END:
                default:
                    // The reset below is skipped here, but the fields already hold HANDLE_NONE and
                    // NO_FRAME on this path.
                    return false;
            }
            mCurrentSelectedHandle = HANDLE_NONE;
            mCurrentSelectedFrame = NO_FRAME;
            return true;
        }

        /**
         * The start zone spans from left - extra to left + handleWidth + extra, reaching further
         * inward than the drawn handle; for example, left 100, width 12 and extra 11.4 give 88.6
         * to 123.4. The end zone mirrors this.
         */
        private boolean trimHandleContainsInput(MotionEvent e, @Handle int handleType) {
            switch (handleType) {
                case HANDLE_START:
                    return e.getX() >= mSelectionRect.left - mExtraTouchArea && e.getX()
                            <= mSelectionRect.left + mHandleWidth + mExtraTouchArea;
                case HANDLE_END:
                    return e.getX() >= mSelectionRect.right - mHandleWidth - mExtraTouchArea
                            && e.getX() <= mSelectionRect.right + mExtraTouchArea;
                case HANDLE_NONE:
                case HANDLE_START | HANDLE_END:
                default:
                    return false;
            }
        }
    }
}
