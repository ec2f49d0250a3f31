/*
 * Draws autofocus region-of-interest markers on the GL surface, either as small crosses or as
 * small green squares, depending on the Style fixed at construction. The constructor fills a pool
 * of 192 hidden child textures for that style. updateDots positions the pool entries whose AFRoi
 * mask entry is set and records them in an active list. It then schedules a main-thread message
 * that fades them out 3 s later through animateShowDots. setAlpha reaches only the active
 * children, while load, unload and draw walk the whole pool of the chosen style, so mStyle must
 * not change after construction.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.device.AFRoi;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiRoiTexture extends Texture {
    private static final String TAG = MultiRoiTexture.class.getSimpleName();

    /**
     * Selects which pool is built and drawn: CROSS_HAIRS uses mDots and mActiveDots, RECT_AREA
     * uses mAreas and mActiveAreas.
     */
    public enum Style {
        CROSS_HAIRS,
        RECT_AREA,
    }

    /**
     * A plus sign made of two green line textures, centred on this texture's post-translation and
     * redrawn as one batch.
     */
    private static class FocusCrossTexture extends Texture {

        private static final int LINE_LENGTH = 3;

        private static final int LINE_WIDTH = 1;

        private BatchDraw mBatch = new BatchDraw();
        private float mLineWidth;
        private float mLength;

        private LineTexture mVertLine;
        private LineTexture mHorzLine;

        public FocusCrossTexture(iRenderer renderer) {
            super(renderer);
            // Both sizes are in density-independent units. At density 2 the lines are 2 px wide
            // and each arm reaches 6 px from the centre, so the cross spans 12 px.
            mLineWidth = LINE_WIDTH * mRenderer.getSurfaceDensity();
            mLength = LINE_LENGTH * mRenderer.getSurfaceDensity();
            mVertLine = new LineTexture(renderer, GlToolBox.Color.GREEN);
            mHorzLine = new LineTexture(renderer, GlToolBox.Color.GREEN);
            buildLines();
        }

        @Override
        public void loadTexture() {
            mVertLine.loadTexture();
            mHorzLine.loadTexture();
        }

        @Override
        public void unloadTexture() {
            mBatch.clearDrawList();
            mVertLine.unloadTexture();
            mHorzLine.unloadTexture();
        }

        @Override
        public synchronized void setAlpha(float alpha) {
            super.setAlpha(alpha);
            mVertLine.setAlpha(mAlpha);
            mHorzLine.setAlpha(mAlpha);
        }

        @Override
        protected void onDraw(float[] perspectiveMatrix, float[] viewMatrix) {
            mBatch.batchDraw(perspectiveMatrix, viewMatrix);
        }

        @Override
        public void setPostTranslation(Vector3F translation) {
            super.setPostTranslation(translation);
            // The lines are rebuilt after super stores the translation, because buildLines reads
            // the centre back through getPostTranslation; the cross would stay at the old point
            // otherwise.
            buildLines();
        }

        /**
         * Only the line colour changes, green when active and white otherwise; geometry and alpha
         * are left alone.
         */
        public void setActive(boolean active) {
            mVertLine.setColor(active ? GlToolBox.Color.GREEN : GlToolBox.Color.WHITE);
            mHorzLine.setColor(active ? GlToolBox.Color.GREEN : GlToolBox.Color.WHITE);
        }

        /**
         * Reuses the same two LineTexture objects on every rebuild. Each line is reset with width,
         * the current alpha and endpoints pt ± mLength along one axis before the batch list is
         * replaced.
         */
        private void buildLines() {

            Vector3F pt = getPostTranslation();
            mBatch.clearDrawList();

            List<BatchDrawTexture> drawlist = new ArrayList<BatchDrawTexture>();

            mVertLine.setLineWidth(mLineWidth);
            mVertLine.setAlpha(mAlpha);
            mVertLine.setVerts(new Vector3F(pt.x, pt.y - mLength, 0), new Vector3F(pt.x, pt.y
                    + mLength, 0));
            drawlist.add(mVertLine);

            mHorzLine.setLineWidth(mLineWidth);
            mHorzLine.setAlpha(mAlpha);
            mHorzLine.setVerts(new Vector3F(pt.x - mLength, pt.y, 0), new Vector3F(pt.x + mLength,
                    pt.y, 0));
            drawlist.add(mHorzLine);

            mBatch.setDrawList(drawlist);
        }

    }

    /**
     * Four corner brackets of a rectangle centred on the post-translation, each bracket made of
     * one horizontal and one vertical white line.
     */
    private static class FocusRectTexture extends Texture {
        private static final int LINE_WIDTH = 1;

        private static final int LINE_LENGTH = 60;

        private BatchDraw mBatch = new BatchDraw();
        private float mLineWidth;
        private float mLength;
        private float mHalfWidth;
        private float mHalfHeight;
        public FocusRectTexture(iRenderer renderer) {
            super(renderer);
            mLineWidth = LINE_WIDTH * mRenderer.getSurfaceDensity();
            mLength = LINE_LENGTH * mRenderer.getSurfaceDensity();
            // The half extents give a 220 by 340 unit frame. At density 2 the corners sit 220 px
            // left and right and 340 px above and below the centre, and each bracket arm is 120 px
            // long.
            mHalfWidth = 110 * mRenderer.getSurfaceDensity();
            mHalfHeight = 170 * mRenderer.getSurfaceDensity();
        }

        @Override
        public void loadTexture() {
        }

        @Override
        public void unloadTexture() {
            mBatch.clearDrawList();
        }

        @Override
        public synchronized void setAlpha(float alpha) {
            super.setAlpha(alpha);
        }

        @Override
        protected void onDraw(float[] perspectiveMatrix, float[] viewMatrix) {
            mBatch.batchDraw(perspectiveMatrix, viewMatrix);
        }

        @Override
        public void setPostTranslation(Vector3F translation) {
            super.setPostTranslation(translation);
            buildLines();
        }

        /**
         * Builds eight lines, two per corner, as brand new loaded LineTextures on every call. At
         * the top corners the vertical arm runs toward smaller y, and at the bottom corners toward
         * larger y, so larger y is treated as up and every arm points into the frame.
         */
        private void buildLines() {
            Vector3F pt = getPostTranslation();
            mBatch.clearDrawList();

            List<BatchDrawTexture> drawlist = new ArrayList<BatchDrawTexture>();


            // top-left
            {
                float x = pt.x - mHalfWidth;
                float y = pt.y + mHalfHeight;
                LineTexture horzLine = getLine();
                horzLine.setVerts(new Vector3F(x, y, 0),
                                  new Vector3F(x + mLength, y, 0));
                drawlist.add(horzLine);

                LineTexture vertLine = getLine();
                vertLine.setVerts(new Vector3F(x, y, 0),
                                  new Vector3F(x, y - mLength, 0));
                drawlist.add(vertLine);
            }

            // top-right
            {
                float x = pt.x + mHalfWidth;
                float y = pt.y + mHalfHeight;
                LineTexture horzLine = getLine();
                horzLine.setVerts(new Vector3F(x - mLength, y, 0),
                                  new Vector3F(x, y, 0));
                drawlist.add(horzLine);

                LineTexture vertLine = getLine();
                vertLine.setVerts(new Vector3F(x, y, 0),
                                  new Vector3F(x, y - mLength, 0));
                drawlist.add(vertLine);
            }
            // bottom-left
            {
                float x = pt.x - mHalfWidth;
                float y = pt.y - mHalfHeight;
                LineTexture horzLine = getLine();
                horzLine.setVerts(new Vector3F(x, y, 0),
                                  new Vector3F(x + mLength, y, 0));
                drawlist.add(horzLine);

                LineTexture vertLine = getLine();
                vertLine.setVerts(new Vector3F(x, y, 0),
                                  new Vector3F(x, y + mLength, 0));
                drawlist.add(vertLine);
            }

            // bottom-right
            {
                float x = pt.x + mHalfWidth;
                float y = pt.y - mHalfHeight;
                LineTexture horzLine = getLine();
                horzLine.setVerts(new Vector3F(x - mLength, y, 0),
                                  new Vector3F(x, y, 0));
                drawlist.add(horzLine);

                LineTexture vertLine = getLine();
                vertLine.setVerts(new Vector3F(x, y, 0),
                                  new Vector3F(x, y + mLength, 0));
                drawlist.add(vertLine);
            }
            mBatch.setDrawList(drawlist);
        }

        /**
         * Each line is loaded immediately and takes the current width and mAlpha, so a later
         * setAlpha on the frame reaches these lines only through a rebuild.
         */
        private LineTexture getLine() {
            LineTexture line = new LineTexture(mRenderer, GlToolBox.Color.WHITE);
            line.loadTexture();
            line.setLineWidth(mLineWidth);
            line.setAlpha(mAlpha);
            return line;
        }
    }

    /**
     * The pools hold MAX_DOT_ROW * MAX_DOT_COL = 192 entries. An AFRoi grid with more cells than
     * that would index past them in updateDots.
     */
    private static final int MAX_DOT_ROW = 16;
    private static final int MAX_DOT_COL = 12;

    private static final float AREA_WIDTH = 7f;

    /**
     * Delay in milliseconds between the last updateDots or lens stop and the automatic fade-out.
     */
    private static final long MSG_SHOW_DOTS_TIMEOUT_DUR = 3 * 1000;
    private static final long ENABLE_ANIM_DURATION = 200;

    private static final boolean SUPPORT_BIG_FRAME = false;

    /**
     * ------------------- Messages -----------------
     */
    // -- dots timeout
    private static final int MSG_SHOW_DOTS_TIMEOUT = 0;

    // -- animation object
    private static final int SHOW_ANIM_IDX = 1;

    /**
     * Holds the running fade animation under SHOW_ANIM_IDX and is advanced once per frame from
     * onPreDraw.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    private AFRoi mAFRoi;

    private ArrayList<FocusCrossTexture> mDots = new ArrayList<FocusCrossTexture>();
    /**
     * The active lists are copy-on-write so that setAlpha and showFocusDots can iterate a snapshot
     * while updateDots clears and refills them, without a ConcurrentModificationException.
     */
    private List<FocusCrossTexture> mActiveDots = new CopyOnWriteArrayList<FocusCrossTexture>();

    private ArrayList<RectangleTexture> mAreas = new ArrayList<RectangleTexture>();
    private List<RectangleTexture> mActiveAreas = new CopyOnWriteArrayList<RectangleTexture>();

    private FocusRectTexture mFocusRect;
    /**
     * The default here is always replaced by the constructor argument before any use.
     */
    private Style mStyle = Style.RECT_AREA;

    private float mDensity;
    private iGlComponent mGlComponent;
    /**
     * Remembers the last lens state so that repeated reports of the same state are ignored by
     * setLensMoving.
     */
    private boolean mMoving;

    public MultiRoiTexture(iRenderer renderer, iGlComponent glComponent, Style style) {
        super(renderer);
        mGlComponent = glComponent;
        mStyle = style;
        mDensity = mRenderer.getSurfaceDensity();

        // The pool is created once here. Later ROI updates only reposition and re-show entries;
        // they never allocate new ones.
        createGridDots(renderer);
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#loadTexture()
     */
    @Override
    public void loadTexture() {
        // Only the pool matching mStyle was ever filled, so only that pool is loaded; the other
        // list is empty.
        if (mStyle == Style.CROSS_HAIRS) {
            if (!mDots.isEmpty()) {
                for (FocusCrossTexture dot : mDots) {
                    dot.loadTexture();
                }
            }
        } else if (mStyle == Style.RECT_AREA) {
            if (!mAreas.isEmpty()) {
                for (RectangleTexture rect : mAreas) {
                    rect.loadTexture();
                }
            }
        }
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#unloadTexture()
     */
    @Override
    public void unloadTexture() {
        if (mStyle == Style.CROSS_HAIRS) {
            if (!mDots.isEmpty()) {
                for (FocusCrossTexture dot : mDots) {
                    dot.unloadTexture();
                }
            }
        } else if (mStyle == Style.RECT_AREA) {
            if (!mAreas.isEmpty()) {
                for (RectangleTexture rect : mAreas) {
                    rect.unloadTexture();
                }
            }
        }
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#onPreDraw(float[], float[])
     */
    @Override
    public void onPreDraw(float[] perspectiveMatrix, float[] viewMatrix) {
        // Advances the tracked fade before drawing, so the alpha set by the animation callback
        // applies to this frame.
        mAnimationTracker.animationUpdate(perspectiveMatrix);
    }

    @Override
    protected void onDraw(float[] perspectiveMatrix, float[] viewMatrix) {
        // Every pool entry is drawn, not just the active ones. Entries outside the active list
        // were hidden either at creation or by the last updateDots.
        if (mStyle == Style.CROSS_HAIRS) {
            if (!mDots.isEmpty()) {
                for (FocusCrossTexture dot : mDots) {
                    dot.draw(perspectiveMatrix, viewMatrix);
                }
            }
        } else if (mStyle == Style.RECT_AREA) {
            if (!mAreas.isEmpty()) {
                for (RectangleTexture rect : mAreas) {
                    rect.draw(perspectiveMatrix, viewMatrix);
                }
            }
        }
    }

    /**
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#setAlpha(float)
     */
    @Override
    public synchronized void setAlpha(float alpha) {
        // The alpha reaches only the children in the active list, so hidden pool entries keep
        // their previous alpha until they become active.
        super.setAlpha(alpha);
        if (mStyle == Style.CROSS_HAIRS) {
            if (!mActiveDots.isEmpty()) {
                for (FocusCrossTexture dot : mActiveDots) {
                    dot.setAlpha(alpha);
                }
            }
        } else if (mStyle == Style.RECT_AREA) {
            if (!mActiveAreas.isEmpty()) {
                for (RectangleTexture rect : mActiveAreas) {
                    rect.setAlpha(alpha);
                }
            }
        }
    }

    /**
     * When the lens starts moving, the markers are hidden. When it stops, they are shown again and
     * a fade-out is queued for 3 s later.
     */
    public void setLensMoving(boolean moving) {
        if (mMoving == moving) {
            return;
        }
        mMoving = moving;

        if (mMoving) {
            showFocusDots(false);
            showFocusRect(true);
        } else {
            showFocusRect(false);
            showFocusDots(true);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_DOTS_TIMEOUT, MSG_SHOW_DOTS_TIMEOUT_DUR);
        }
    }

    /**
     * Changes visibility of the active children only, without altering alpha or pending fade
     * messages.
     */
    public void showFocusDots(boolean show) {
        if (mStyle == Style.CROSS_HAIRS) {
            for (FocusCrossTexture dot : mActiveDots) {
                dot.setVisibility(show);
            }
        } else if (mStyle == Style.RECT_AREA) {
            for (RectangleTexture rect : mActiveAreas) {
                rect.setVisibility(show);
            }
        }
    }

    public void showFocusRect(boolean show) {
    }

    /**
     * Creates 192 hidden children for the current style and none for the other. Clearing first
     * keeps the pool size fixed if this is ever called again.
     */
    private synchronized void createGridDots(iRenderer renderer) {
        if (mStyle == Style.CROSS_HAIRS) {
            mDots.clear();
            for (int col = 0; col < MAX_DOT_COL * MAX_DOT_ROW; col++) {
                FocusCrossTexture dot = new FocusCrossTexture(renderer);

                dot.setVisibility(false);

                mDots.add(dot);
            }
        } else if (mStyle == Style.RECT_AREA) {
            mAreas.clear();
            for (int col = 0; col < MAX_DOT_COL * MAX_DOT_ROW; col++) {
                RectangleTexture rect = new RectangleTexture(renderer, GlToolBox.Color.GREEN);

                rect.setVisibility(false);

                mAreas.add(rect);
            }
        }
    }

    /**
     * A null argument is ignored and keeps the previous ROI. Otherwise the grid has getV() rows
     * and getH() columns, walked row-major, so cell (row, col) uses mask and pool index row *
     * getH() + col.
     */
    public void updateDots(AFRoi afRoi) {
        if (afRoi == null) {
            return;
        }
        mAFRoi = afRoi;
        // Integer division. For example, getDy() = 301 and getV() = 3 gives rowPitch 100. Both
        // getV() and getH() must be nonzero, or this throws ArithmeticException.
        int rowPitch = mAFRoi.getDy() / mAFRoi.getV();
        int colPitch = mAFRoi.getDx() / mAFRoi.getH();

        // Starts at -1 because it is pre-incremented for every cell, including cells whose mask is
        // zero, so index stays aligned with the mask.
        int index = -1;
        if (mStyle == Style.CROSS_HAIRS) {
            for (FocusCrossTexture dot : mActiveDots) {
                dot.setVisibility(false);
            }
            // The previous markers are hidden before the list is emptied; otherwise they would
            // stay on screen, since draw walks the whole pool.
            mActiveDots.clear();

            for (int row = 0; row < mAFRoi.getV(); row++) {
                for (int col = 0; col < mAFRoi.getH(); col++) {
                    ++index;
                    if (mAFRoi.getMaskById(index) != 0) {
                        // The first component comes from the row and getY(), the second from the
                        // column and getX(). With getY() = 500 and rowPitch 100, row 0 lands at
                        // 450 and row 1 at 350; rowPitch / 2 is also integer division.
                        mDots.get(index).setPostTranslation(
                                        new Vector3F(mAFRoi.getY() - rowPitch / 2 - row * rowPitch,
                                                     mAFRoi.getX() - colPitch / 2 - col * colPitch,
                                                     0));

                        mActiveDots.add(mDots.get(index));
                    }
                }
            }

        } else if (mStyle == Style.RECT_AREA) {
            for (RectangleTexture rect : mActiveAreas) {
                rect.setVisibility(false);
            }
            mActiveAreas.clear();

            // Half the side of each square. At density 2 it is 7, so a cell centred at (450, 300)
            // gets the bounds (443, 307, 457, 293) in the order passed below.
            float width = AREA_WIDTH * mDensity / 2;
            for (int row = 0; row < mAFRoi.getV(); row++) {
                for (int col = 0; col < mAFRoi.getH(); col++) {
                    ++index;
                    if (mAFRoi.getMaskById(index) != 0) {
                        float y = mAFRoi.getY() - rowPitch / 2 - row * rowPitch;
                        float x = mAFRoi.getX() - colPitch / 2 - col * colPitch;

                        // Unlike the cross branch, each selected square is also made visible here
                        // as soon as it is placed.
                        mAreas.get(index).setRect(
                                        new RectWrapper(y - width, x + width, y + width, x - width));
                        mAreas.get(index).setVisibility(true);
                        mActiveAreas.add(mAreas.get(index));
                    }
                }
            }
        }
        // Removing before sending means each ROI update restarts the 3 s countdown instead of
        // stacking a second timeout.
        mHandler.removeMessages(MSG_SHOW_DOTS_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_DOTS_TIMEOUT, MSG_SHOW_DOTS_TIMEOUT_DUR);
    }

    /**
     * Fades the whole marker set between its current alpha and 1 (show) or 0 (hide) over 200 ms
     * with a decelerating curve. Nothing happens until updateDots has stored an AFRoi.
     */
    public void animateShowDots(boolean show) {
        if (mAFRoi == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "no AFRoi data!");
            }
            return;
        }

        // A pending timeout is dropped when hiding, because it would only start another fade to 0.
        if (!show) {
            mHandler.removeMessages(MSG_SHOW_DOTS_TIMEOUT);
        }

        float startAlpha = getAlpha();
        // The start value is read before the running fade is cancelled, so a reversal continues
        // from the partly faded alpha. Cancelling fires onAnimationCancel, which first snaps alpha
        // to 1, and the new fade still starts from the value read here.
        mAnimationTracker.cancelAnimation(SHOW_ANIM_IDX);

        GeneralAnimation anim;
        // Continuous rendering is requested for the duration of the fade and switched back to
        // render-when-dirty at its end. applyValue routes each step through setAlpha so the active
        // children follow.
        anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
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
                MultiRoiTexture.this.setAlpha(value);
            }

            @Override
            public void onAnimationCancel(Animation animation) {
                MultiRoiTexture.this.setAlpha(1f);
            }
        }, ENABLE_ANIM_DURATION, startAlpha, show ? 1.0f : 0.0f, Animation.RepeatMode.REVERSE, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.startAnimation(MultiRoiTexture.this, mDisplayOrientation);
        mAnimationTracker.addAnimation(anim, SHOW_ANIM_IDX);
    }

    /**
     * Runs on the main looper, so the timeout fade starts on the main thread regardless of which
     * thread called updateDots or setLensMoving. Every message is reported as handled.
     */
    Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DOTS_TIMEOUT:
                    animateShowDots(false);
                    break;
                default:
                    break;
            }
            return true;
        }
    });
}
