/*
 * Lays out the adapter's textures in one horizontal row and scrolls that row by moving a shared
 * view-matrix offset, with a scrollbar and an edge glow drawn on top. layout() measures the row
 * into mSize. scrollTo, drags and flings all write mViewMatrixOffset, clamp it and apply it.
 * updateScrollPosition then sizes and places the scrollbar from that same offset. Touches arrive
 * through onDrag, which hands them to a DragBehavior, and a fast release starts a decelerating
 * fling that onPreDraw advances each frame.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * Horizontal list viewer
 * 
 */
public class HorizontalScrollableListTexture extends ScrollableListTexture {
    private static final String TAG = HorizontalScrollableListTexture.class.getSimpleName();
    /**
     * These are IDs for animations registered in mAnimationTracker, so one kind can be cancelled
     * without touching the other. ANIM_SPIN is the fling started on drag release, and ANIM_FADE is
     * cancelled together with mFadeRunnable.
     */
    private static final int ANIM_SPIN = 3;
    private static final int ANIM_FADE = 4;

    /**
     * This chooses whether updateScrollPosition pins the scrollbar to the top or the bottom edge
     * of the on-screen area. It is top by default.
     */
    private boolean mScrollBarTop = true;

    public HorizontalScrollableListTexture(iGlComponent iComponent, iTextureManager texMan, iRenderer iRenderer) {
        super(iComponent, texMan, iRenderer);

        // The glow is a gradient pointing right, and updateScrollPosition mirrors it with a
        // negative x scale near the start of the list.
        mGlowTex.setDirection(GradientTexture.DIRECTION.RIGHT);
    }

    /**
     * Horizontal lists have scrollbar either at top or below.
     *
     * @param top true if top
     */
    public void setScrollBarTop(boolean top) {
        this.mScrollBarTop = top;
    }

    /**
     * The glow is 50 density-scaled units wide and one screen tall. It is anchored at the left
     * edge of the layout.
     */
    @Override
    public synchronized void doLayout() {
        super.doLayout();

        Point screen = getOnScreenSize();
        PointF layout = getLayoutSize();
        mGlowTex.setPreScale(50 * mDensity, screen.y, 1);
        mGlowTex.setTranslation(layout.x / -2, screen.y / -2f, 0);

        // Every layout pass resets the view to the start of the list, so a relayout drops any
        // previous scroll position.
        scrollTo(0);

        if (Util.VERBOSE) {
            Log.v(TAG, "doLayout " + this);
        }
    }

    @Override
    protected synchronized void layout() {
        // Old translations are cleared first so that items removed from layout by a null size keep
        // no stale offset.
        for (Texture tex : getAdapter()) {
            tex.clearTranslation();
        }

        float x = 0;

        // The first pass finds the tallest item, which becomes the row height. Items without a
        // layout size are ignored in both passes.
        float maxHeight = 0;
        for (int i = 0; i < getAdapter().size(); i++) {
            Texture tex = getAdapter().get(i);
            if (tex.getLayoutSize() != null && maxHeight < tex.getLayoutSize().y) {
                maxHeight = tex.getLayoutSize().y;
            }
        }

        for (int i = 0; i < getAdapter().size(); i++) {
            Texture tex = getAdapter().get(i);
            if (tex.getLayoutSize() == null) {
                continue;
            }

            // Positions are relative to the list centre: an item's centre is x plus half its
            // width, minus half the list width. For example, with a list width of 300, the first
            // item of width 100 is centred at 0 + 50 - 150 = -100.
            tex.setPostTranslation(x + tex.getLayoutSize().x / 2 - getLayoutSize().x / 2, 0, 0);

            x += tex.getLayoutSize().x;
            // Padding is added only between items, never after the last one. Three items of width
            // 100 with padding 10 therefore give a total width of 320.
            if (i != getAdapter().size() - 1) {
                x += mLayoutSpec.getItemPadding();
            }
        }

        mSize.y = maxHeight;
        mSize.x = x;

    }

    @Override
    public void scrollTo(float positionFraction) {
        if (Util.VERBOSE) {
            Log.v(TAG, "scrollTo:" + positionFraction);
        }
        PointF lSize = getLayoutSize();
    	Point gSize = getOnScreenSize();

        // range is how far the content overflows the screen. Fraction 0 maps to offset +range/2
        // and fraction 1 to -range/2. With content 500 and screen 300, range is 200 and the offset
        // runs from 100 to -100. The result is then clamped by limitViewMatrixToScrollBounds.
        float range = lSize.x - (gSize.x);
        mViewMatrixOffset.set(-(range * positionFraction - range / 2), 0, 0);

        limitViewMatrixToScrollBounds();
        setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
    }

    @Override
    public void updateScrollPosition() {
        // Nothing is repositioned when the content fits on screen.
        if (!updateScrollBarVisibility()){
        	return;
        }
        // Any pending or running fade is stopped so the bar stays visible while it moves.
        // fadeOutDelayed schedules it again below.
        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);

        PointF lSize = getLayoutSize();
    	Point gSize = getOnScreenSize();

    	float range = lSize.x - (gSize.x);
        Vector3F matrixPos = new Vector3F(mViewMatrixOffset);

        // scrollPc is 1 when the offset is +range/2 and 0 when it is -range/2. With range 200, an
        // offset of 100 gives (100 + 100) / 200 = 1.
        float scrollPc = (matrixPos.x + range / 2) / range;

        // The bar length is the screen width times the visible fraction of the content. A screen
        // of 300 over content of 500 gives a bar of 180.
        float scrollWidth = ((float) gSize.x / (float) lSize.x) * gSize.x;
        float totalScrollDistance = lSize.x - scrollWidth;

        float xPos = lSize.x / 2 - totalScrollDistance * scrollPc;

        // The scale is given as half extents. That yields a bar scrollWidth long and 3 density
        // units thick.
        mScrollbar.setPostScale(scrollWidth / 2,
                (mDensity * 3)
                / 2, 1);

        // These positions put the bar flush with the top edge of the screen area, or flush with
        // the bottom edge when mScrollBarTop is false.
        float yPos = gSize.y / 2f - mScrollbar.getScaledHeight() / 2;
        if(!mScrollBarTop){
            yPos =  - gSize.y / 2f + mScrollbar.getScaledHeight() / 2;
        }

        mScrollbar.setPostTranslation(xPos - (scrollWidth / 2), yPos, 0);
        fadeOutDelayed();
        // The glow is flipped horizontally while scrollPc is under 2%.
        mGlowTex.setPostScale(scrollPc < .02f ? -1 : 1, 1, 1);

        if (Util.VERBOSE) {
            Log.v(TAG, "updateScrollPosition scrollPc:" + scrollPc + " scrollWidth:" + scrollWidth);
        }
    }

    /**
     * This resets the scrollbar alpha to ALPHA, undoing any fade. The bar is shown only when the
     * content is wider than the screen and mShowScrollBar is set. The texture is marked dirty only
     * if visibility or alpha actually changed. The return value reports overflow regardless of
     * mShowScrollBar.
     */
    @Override
    public boolean updateScrollBarVisibility() {
        float alpha = mScrollbar.getAlpha();
        if (Math.abs(alpha - ALPHA) > EPSILON_ALPHA) {
        	mScrollbar.setAlpha(ALPHA);
        }
        boolean vis = mScrollbar.isVisible();
        boolean scrollVis;
        float scrollWidth = getLayoutSize().x;
        float gWidth = getOnScreenSize().x;
        if (scrollWidth <= gWidth) {
            mScrollbar.setVisibility(false);
            scrollVis = false;
        } else {
            mScrollbar.setVisibility(mShowScrollBar);
            scrollVis = true;
        }
        boolean alphaChanged = alpha != mScrollbar.getAlpha();
        if (vis != mScrollbar.isVisible() || alphaChanged) {
            setDirty();
        }
        return scrollVis;
    }

    /**
     * This hides the bar at once with zero alpha and drops every tracked animation, including a
     * running fling.
     */
    public void clearScrollBar(){
        mScrollbar.setVisibility(false);
        mAnimationTracker.clearAnimations();
        mScrollbar.setAlpha(0);
        setDirty();
    }

    @Override
    public synchronized void onPreDraw(float[] parentMatrix, float[] fboProjectionMatrix) {
    	super.onPreDraw(parentMatrix, fboProjectionMatrix);
    	if (!mGlowAnimation.isFinished()) {
            mGlowAnimation.animationUpdate(parentMatrix);
            setDirty();
        }

        // Redraws are requested for as long as the tracker reports an active update.
        if(mAnimationTracker.animationUpdate(parentMatrix)) {
        	setDirty();
        }
    }

    private DragBehavior mDragScrollHorizontal = new DragBehavior() {

        @Override
        public void onDragStart(PointF initialTouch) {
            // A new touch halts any fling in progress.
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
        };

        @Override
        public void onDragEnd(float avgVelocity) {
            if (Util.VERBOSE) {
                Log.v(TAG, "onDragEnd avgVelociy " + avgVelocity);
            }

            // Only releases with an absolute average velocity above 1 start a fling.
            if (Math.abs(avgVelocity) > 1) {
                animateScroll(avgVelocity);
            }
        }

        @Override
        public void onDragApplyValue(float value) {
            // limit scroll
            mViewMatrixOffset.add(-value, 0, 0);
            // The offset moves opposite to the drag value. limitDragToScrollBounds clamps it and
            // returns how far it pulled back, and anything over 0.1 shows the over-scroll glow.
            float limitDiff = limitDragToScrollBounds();
            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
            updateScrollPosition();

            showLimitingGlow(limitDiff > .1f, limitDiff);
            mRenderer.requestRenderSurface();
        };

        private void animateScroll(float deltaY) {
            if (Util.VERBOSE) {
                Log.v(TAG, "animateScroll: " + deltaY);
            }
            mAnimationTracker.cancelAnimation(ANIM_SPIN);

            // Each animated value is added as an increment, not as an absolute position. The fling
            // therefore travels the accumulated sum of the decelerating values.
            Animation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

                @Override
                public void applyValue(Animation animation, float value) {
                	if (Util.VERBOSE) {
                        Log.v(TAG, "applyValue:" + value);
                    }

                    mViewMatrixOffset.add(-value, 0, 0);
                    float diff = limitDragToScrollBounds();
                    setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
                    updateScrollPosition();
                    mRenderer.requestRenderSurface();

                    // stop once the bounds are hit or the scroll has slowed down
                    if ((diff > .1f) || (Math.abs(value) < .1f)) {
                        animation.cancelAnimation();
                    }
                }
            }, 1000, deltaY * 16.7f, 0, Animation.RepeatMode.RESTART, 0);
            // The fling starts at deltaY × 16.7 and eases toward 0 over 1000 ms. For example, a
            // velocity of 3 starts near 50 units per update.
            animation.setInterpolator(new DecelerateInterpolator());
            animation.startAnimation(HorizontalScrollableListTexture.this, mDisplayOrientation);
            mAnimationTracker.addAnimation(animation, ANIM_SPIN);
        }

    };
    /**
     * At 0° and 180° the list axis follows delta.x; at other orientations the screen is rotated,
     * so delta.y is used instead. A null delta counts as no movement. Despite its name, deltaY
     * holds the distance along the list.
     */
    @Override
    protected synchronized void onDrag(boolean continuous, PointF start, PointF delta, Vector3F transform, long time, long dragtime, boolean topCall) {
        float deltaY = delta == null ? 0 : mDisplayOrientation != 0
                && mDisplayOrientation != 180 ? delta.y : delta.x;
        mDragScrollHorizontal.drag(start, deltaY, continuous, mComponent);
    }
}
