/*
 * Turns a GL list texture into a horizontally scrolling strip when built with horizontalScrollBar
 * true, and otherwise hands scrolling, scroll bar and drag back to the superclass. Layout always
 * places items side by side, centred on the origin. Drags, flings and scrollTo all write the
 * shared mViewMatrixOffset, clamp it with the superclass bound helpers and apply it with
 * setViewMatrixOffsetFromOrigin. updateScrollPosition then reads that offset to place a thin
 * scroll bar and mirror the edge glow. Fling and fade animations sit in mAnimationTracker under
 * their keys, and onPreDraw advances them each frame.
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
 * An extension to ScrollableListTexture, with more styles
 */
public class ScrollableListExTexture extends ScrollableListTexture
{
	private static final String TAG = "ScrollableListExTexture";

    /**
     * Keys into mAnimationTracker; cancelling by key stops only that animation.
     */
    private static final int ANIM_SPIN = 3;
    private static final int ANIM_FADE = 4;

    private final boolean mHorizontalScrollbar;
    private boolean mScrollBarTop = true; // or bottom if false

    /**
     * Used only in horizontal mode, where onDrag feeds it the screen-axis delta.
     */
    private DragBehavior mDragScrollHorizontal = new DragBehavior()
    {
        @Override
        public void onDragStart(PointF screenPoint)
        {
        	// A new touch stops any running fling.
        	mAnimationTracker.cancelAnimation(ANIM_SPIN);
        }

        @Override
        public void onDragEnd(float avgVelocity)
        {
        	if (Util.VERBOSE)
        		Log.v(TAG, "onDragEnd avgVelociy " + avgVelocity);
        	
            // Releases with a speed of 1.0 or less end with no fling.
            if (Math.abs(avgVelocity) > 1.0f)
            {
                animateScroll(avgVelocity);
            }
        }

		@Override
        public void onDragApplyValue(float dragValue)
        {
    		// The offset moves opposite to the drag value. The excess returned by the clamp is
    		// what lights the edge glow, and only when it is over 0.1.
    		mViewMatrixOffset.add(-dragValue, 0, 0);

    		float excess = limitDragToScrollBounds(); // recompute left and right limits
    		setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
    		updateScrollPosition();

    		showLimitingGlow(excess > 0.1f, excess);

            mRenderer.requestRenderSurface();
		}

		// Fling: each animated value is applied as an x step with the same sign rule as a drag.
		// The start value is the velocity times 16.7 (the inline per-frame note). The decelerate
		// interpolator makes the steps shrink.
		private void animateScroll(float velocity)
        {
			if (Util.VERBOSE)
				Log.v(TAG, "animateScroll: " + velocity);

			// Keeps at most one fling running.
			mAnimationTracker.cancelAnimation(ANIM_SPIN);

			GeneralAnimation spin =
				new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback()
	        {
	        	@Override
	        	public void applyValue(Animation animation, float value)
	        	{
	        		if (Util.VERBOSE)
	        			Log.v(TAG, "applyValue:" + value);

	        		mViewMatrixOffset.add(-value, 0, 0);
	        		float excess = limitDragToScrollBounds(); // recompute left and right limits
	                setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
	                updateScrollPosition();
	                mRenderer.requestRenderSurface();

	                // If ran out of items to scroll or could be animation is slow enough, cancel it
	                if (excess > 0.1f || Math.abs(value) < 0.1f)
	                	animation.cancelAnimation();
	        	}
	        }, 1000, velocity * 16.7f /*ms per frame*/,
	        	0, Animation.RepeatMode.RESTART, 0);

			spin.setInterpolator(new DecelerateInterpolator());
			spin.startAnimation(ScrollableListExTexture.this, mDisplayOrientation);
			// Registered under ANIM_SPIN so that onPreDraw advances it and onDragStart or
			// clearScrollBar can stop it.
			mAnimationTracker.addAnimation(spin, ANIM_SPIN);
        }

    };

    public ScrollableListExTexture(iGlComponent parent, iTextureManager textureManager,
			iRenderer renderer, boolean horizontalScrollBar)
	{
		super(parent, textureManager, renderer);
		mHorizontalScrollbar = horizontalScrollBar;
		if (mHorizontalScrollbar)
		{
			mGlowTex.setDirection(GradientTexture.DIRECTION.RIGHT);
		}
	}


    public void setScrollBarTop(boolean top)
    {
    	mScrollBarTop = top;
    }

    @Override
	public synchronized void doLayout()
    {
    	super.doLayout();

		if (mHorizontalScrollbar)
		{
			Point pointSize = getOnScreenSize();
			PointF floatSize = getLayoutSize();
			// The glow is 50 density-scaled units wide and as tall as the on-screen height,
			// anchored at the list's left edge.
			mGlowTex.setPreScale(mDensity * 50, pointSize.y, 1);
			mGlowTex.setTranslation(-floatSize.x / 2, -pointSize.y / 2.0f, 0);

			// Every horizontal layout resets the scroll to fraction 0.
			scrollTo(0.0f);

			if (Util.VERBOSE)
	        	Log.v(TAG, "doLayout " + this);

		}
	}


	@Override
	protected synchronized void layout()
	{
        // reset to overide previous modifications
		for (Texture t : getAdapter())
		{
			t.clearTranslation();
		}

		// The first pass finds the tallest item and the total width, with padding between items
		// but none after the last index. Items without a layout size add nothing.
		float maxHeight = 0;
		float totalWidth = 0;
		for (int i = 0; i < getAdapter().size(); i++)
        {
			Texture t = getAdapter().get(i);

			if (t.getLayoutSize() != null && maxHeight < t.getLayoutSize().y)
			{
				maxHeight = t.getLayoutSize().y;
			}

			if (t.getLayoutSize() != null)
			{
				totalWidth += t.getLayoutSize().x;
				if (i != getAdapter().size() - 1)
					totalWidth += mLayoutSpec.getItemPadding();
			}
        }

		// Lay the items out side by side, left to right
		float currentOffsetX = 0;
		// Example with three 100-wide items and padding 10: totalWidth is 320 and the centres land
		// at -110, 0 and 110.
		for (int i = 0; i < getAdapter().size(); i++)
        {
			Texture t = getAdapter().get(i);

			if (t.getLayoutSize() != null)
			{
	            t.setPostTranslation(
	    				(currentOffsetX + t.getLayoutSize().x / 2) - totalWidth / 2,
	    				0,
	    				0);

	            currentOffsetX += t.getLayoutSize().x;

	        	if (i != getAdapter().size() - 1) // skip padding on last item
	        		currentOffsetX += mLayoutSpec.getItemPadding();
			}
        }

		// Now update the scrollable list size
		mSize.y = maxHeight;
		// The width equals totalWidth, since both passes add the same widths and padding.
		mSize.x = currentOffsetX;
	}


	/**
     * Scrolls to the given fraction of the horizontal range.
     *
     * setViewMatrixOffsetFromOrigin is called inside
     */
    @Override
    public void scrollTo(float scrollPc)
    {
    	// Example: content 1000 wide on a 400-wide screen gives a maxOffset of 600. A fraction of
    	// 0 sets offset x to 300, 0.5 sets 0 and 1 sets -300, before clamping.
    	if (mHorizontalScrollbar)
    	{
	    	if (Util.VERBOSE)
	        	Log.v(TAG, "scrollTo:" + scrollPc);

	    	PointF virtualPixels = getLayoutSize();
	    	Point displaySize = getOnScreenSize();
	        float maxOffset = virtualPixels.x - displaySize.x;
	        mViewMatrixOffset.set(-(scrollPc * maxOffset - maxOffset / 2), 0, 0);
	        limitViewMatrixToScrollBounds();
	        setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
    	}
    	else
    	{
    		super.scrollTo(scrollPc);
    	}
    }

    @Override
    protected void updateScrollPosition()
    {
		if (!mHorizontalScrollbar)
		{
			super.updateScrollPosition();
    	}
		else
		{
	    	// When the content fits on screen the bar is hidden and nothing more is placed or
	    	// faded.
	    	if (!updateScrollBarVisibility())
	    		return;

	    	// Cancels the pending and the running fade so the bar stays visible while moving;
	    	// fadeOutDelayed schedules a new fade.
	    	mHandler.removeCallbacks(mFadeRunnable);
	    	mAnimationTracker.cancelAnimation(ANIM_FADE);

	    	PointF virtualPixels = getLayoutSize();
	    	Point displaySize = getOnScreenSize();
	        float maxOffset = virtualPixels.x - displaySize.x;
	        // This inverts scrollTo's mapping as a complement: scrollTo(p) gives scrollPc = 1 - p
	        // here. Example: offset 300 with maxOffset 600 gives (300 + 300) / 600 = 1.
	        float scrollPc = (mViewMatrixOffset.x + maxOffset / 2) / maxOffset;
	        // The bar width follows the visible share of the content: 400 / 1000 * 400 = 160. The
	        // stretch is 1000 - 160 = 840.
	        float scrollBarWidth = (displaySize.x / virtualPixels.x) * displaySize.x;
	        float stretch = virtualPixels.x - scrollBarWidth;

	        float currentPos = virtualPixels.x / 2 - stretch * scrollPc;

	        // The scale is set to half extents. The bar is 3 density-scaled pixels tall, so with
	        // density 2 the y scale is 3.
	        mScrollbar.setPostScale(scrollBarWidth / 2, 3 * mDensity / 2.0f /* 3 px*/, 1.0f);

			float y;
			// Half the scaled height keeps the bar just inside the top or bottom edge.
			float scrollBarHeight = mScrollbar.getScaledHeight() / 2;
			if (mScrollBarTop) {
				y = displaySize.y / 2.0f - scrollBarHeight;
			}
			else
			{
				y = -displaySize.y / 2.0f + scrollBarHeight;
			}
			mScrollbar.setPostTranslation(currentPos - scrollBarWidth / 2, y, 0);

	        fadeOutDelayed();

	        // Glow: scale 1 to left and -1 to right
	        mGlowTex.setPostScale(scrollPc < 0.02f ? -1.0f : 1.0f, 1.0f, 1.0f);

		if (Util.VERBOSE)
	        	Log.v(TAG, "updateScrollPosition scrollPc:" + scrollPc + " scrollWidth:" + scrollBarWidth);
		}
    }


    @Override
    protected boolean updateScrollBarVisibility()
    {
		if (!mHorizontalScrollbar)
		{
			return super.updateScrollBarVisibility();
		}
		else
		{
	    	// Only set the alpha when it differs from the desired one
	    	final float desired_alpha = ALPHA;
	        // Alpha is pushed back to ALPHA on every call, so a partial fade is undone when
	        // scrolling resumes.
	        float currentAlpha = mScrollbar.getAlpha();
	        // Alpha is set only when it is more than EPSILON_ALPHA away from 0.7, so that redraws
	        // are not forced for tiny differences.
	        if (Math.abs(currentAlpha - desired_alpha) > EPSILON_ALPHA)
	        {
		        mScrollbar.setAlpha(desired_alpha);
	        }
	        
	        boolean wasVisible = mScrollbar.isVisible();
	        boolean visible = true;
	        // The method returns true whenever the content is wider than the screen, even if
	        // mShowScrollBar keeps the bar hidden.
	        if (getLayoutSize().x <= getOnScreenSize().x)
	        {
	            mScrollbar.setVisibility(false);
	            visible = false;
	        }
	        else
	        {
	            mScrollbar.setVisibility(mShowScrollBar);
	        }

	        // A redraw is requested only when visibility or alpha actually changed.
	        boolean dirty = wasVisible != mScrollbar.isVisible() ||
	        				currentAlpha != mScrollbar.getAlpha();

	        if (dirty)
	        	setDirty();

	        return visible;
		}
    }


    public void clearScrollBar()
    {
    	mScrollbar.setVisibility(false);
    	// Clears every tracked animation, so a running fling stops as well.
    	mAnimationTracker.clearAnimations();
    	mScrollbar.setAlpha(0f);
    	setDirty();
    }


	@Override
	public synchronized void onPreDraw(float[] viewMatrix, float[] projection)
	{
		super.onPreDraw(viewMatrix, projection);

		// Marking dirty on each unfinished frame keeps redraws coming until the glow animation
		// ends.
		if (!mGlowAnimation.isFinished())
		{
			mGlowAnimation.animationUpdate(viewMatrix);
			setDirty();
		}

		// Advances the fling and fade animations.
		boolean isDirty = mAnimationTracker.animationUpdate(viewMatrix);

		if (isDirty)
		{
			setDirty();
		}
	}


    /**
	 * In horizontal mode, the drag delta along the screen's horizontal axis scrolls the list
	 */
	@Override
	protected synchronized void onDrag(boolean down, PointF screenPoint, PointF delta,
			Vector3F linearAcceleration, long nowMillis, long deltaTime, boolean isCancelEvent)
    {
		if (!mHorizontalScrollbar)
		{
			super.onDrag(down, screenPoint, delta, linearAcceleration,
					nowMillis, deltaTime, isCancelEvent);
		}
		else
		{
	        float xDelta = 0;
	        if (delta != null)
	        {
	        	// At 0 and 180 degrees the screen's horizontal axis is delta.x; any other
	        	// orientation uses delta.y. A null delta gives a zero step.
	        	if (mDisplayOrientation == 0 ||
	        		mDisplayOrientation == 180)
	        	{
	        		xDelta = delta.x;
	        	}
	        	else
	        	{
	        		xDelta = delta.y;
	        	}
	        }

	        mDragScrollHorizontal.drag(screenPoint, xDelta, down, mComponent);
		}
	}


}
