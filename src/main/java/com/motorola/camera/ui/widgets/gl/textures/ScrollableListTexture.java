package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.WheelEdgeGlowAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * Generic class for scrollable lists.
 * This class provides concrete scrollability to the ListTexture class
 *
 */
public class ScrollableListTexture extends ListTexture {

    private static final String TAG = ScrollableListTexture.class.getSimpleName();

    private static final int ANIM_SPIN = 1;
    private static final int ANIM_FADE = 2;
    private static final int FADE_DURATION = 500;
    private static final int SCROLL_DURATION = 500;
    protected static final float ALPHA = 0.7f;
    /**
     * Tolerance of one float step around ALPHA, so an alpha equal to ALPHA is not treated as
     * changed by someone else.
     */
    protected static final float EPSILON_ALPHA = Math.ulp(ALPHA);
    protected static final float WIDTH = 3;
    protected static final float FLING_MIN_VELOCITY = 1.0f;

    //attributes
    /**
     * The origin view matrix
     */
    private static final float[] VIEW_MATRIX_ORIGIN = new float[16];

    /**
     * Surface density, read in loadTexture; zero until then, so scroll bar and glow sizes need a
     * loaded texture.
     */
    protected float mDensity;
    protected AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * scroll bar which appears and disappears depending on user activity This is a child and uses
     * the coordinate system of the list it is within
     */
    protected FrameTexture mScrollbar;

    /**
     * glow texture to show when scrolled all the way to top or bottom
     */
    protected GradientTexture mGlowTex;

    protected WheelEdgeGlowAnimation mGlowAnimation;

    private LayoutBounds mLayoutBounds;

    protected iRenderer mRenderer;
    protected iGlComponent mComponent;
    protected boolean mShowScrollBar;
    protected boolean mShowGlowTex;

    /**
     * the view moves relative to the edge of the window by changing its view matrix. the offset can
     * be used to calculate the scroll position relative to the top and bottom
     */
    protected Vector3F mViewMatrixOffset;

    /** the current view matrix */
    private float[] mViewMatrix;

    /** whether a slow drag release scrolls back */
    private boolean mAllowScrollBack;

    /**
     * scroll bar disappears after delay and becomes permanent when scrolling
     */
    protected Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            FadeAnimation fadeAnimation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuously(mComponent);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Alpha stays at 0 after the fade; updateScrollBarVisibility restores ALPHA on
                    // the next scroll.
                    mScrollbar.setAlpha(0);
                    // request an immediate render otherwise the fade out animation will not complete
                    mRenderer.requestRenderSurface();
                    mRenderer.requestRenderWhenDirty(mComponent);
                }
            }, FADE_DURATION, ALPHA, 0, Animation.RepeatMode.RESTART, 0);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.startAnimation(mScrollbar, mDisplayOrientation);
            // track the fade so it can be cancelled
            mAnimationTracker.addAnimation(fadeAnimation, ANIM_FADE);
        }
    };

    /**
     * Implements aspect of drag behaviors specific to ScrollableListTextures, such as movement
     * boundaries and physics.
     */
    private DragBehavior mDragScroll = new DragBehavior() {

        @Override
        public void onDragStart(PointF dpPoint) {
            // Touching the list stops any running fling or scroll-back.
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
        }

        @Override
        public void onDragEnd(float avgVelocity) {
            if (Util.VERBOSE) {
                Log.v(TAG, "onDragEnd avgVelocity " + avgVelocity);
            }
            // Above FLING_MIN_VELOCITY the release flings. Otherwise, with scroll-back enabled and
            // a nonzero direction, it runs a short 300 ms nudge whose first step is 0.2 * 16.7 =
            // 3.34 per frame.
            if (Math.abs(avgVelocity) > FLING_MIN_VELOCITY) {
                animateScroll(avgVelocity, 1000);
            } else if (mAllowScrollBack && getScrollBackDirection() != 0) {
                animateScroll(getScrollBackDirection() * 0.2f, 300);
            }
        }

        @Override
        public void onDragApplyValue(float delta) {
            // The drag delta moves the view offset the opposite way. Clamping follows, and the
            // clamped distance becomes the glow strength.
            mViewMatrixOffset.add(0, -delta, 0);
            float pull = limitDragToScrollBounds();
            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
            updateScrollPosition();
            // The glow only shows once the offset was clamped by more than 2 units (0.1 / 0.05).
            showLimitingGlow(pull > 0.1f, pull);
            mRenderer.requestRenderSurface();
        }

        // The animated value is a per-frame step, not a position. It starts at avgVelocity * 16.7
        // and decelerates to 0 over duration. Example: 3 dp/s starts at 50.1 per frame.
        private void animateScroll(float avgVelocity, long duration) {
            if (Util.VERBOSE) {
                Log.v(TAG, "animateScroll: " + avgVelocity);
            }
            // Only one scroll animation runs at a time; a new one replaces the old under
            // ANIM_SPIN.
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
            // Animate using DecelerateInterpolator. The speed should be proportional to
            // the relative frame duration. Since avgVelocity is based on dp per second, the
            // closes velocity we can get is by animating at 16.7 dp per frame at 60fps.
            GeneralAnimation scrollAnim = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {
                        @Override
                        public void applyValue(Animation animation, float value) {
                            if (Util.VERBOSE) {
                                Log.v(TAG, "applyValue:" + value);
                            }
                            mViewMatrixOffset.add(0, -value, 0);
                            float pull = limitDragToScrollBounds();
                            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
                            updateScrollPosition();
                            mRenderer.requestRenderSurface();
                            if (pull > 0.1f || Math.abs(value) < 0.1f) {
                                // stop once overscrolling or the step is below a tenth of a dp
                                animation.cancelAnimation();
                            }
                        }
                    }, duration, avgVelocity * 16.7f, 0, Animation.RepeatMode.RESTART, 0);
            scrollAnim.setInterpolator(new DecelerateInterpolator());
            scrollAnim.startAnimation(ScrollableListTexture.this, mDisplayOrientation);
            mAnimationTracker.addAnimation(scrollAnim, ANIM_SPIN);
        }

    };

    public ScrollableListTexture(iGlComponent component, iTextureManager textureManager,
            iRenderer renderer) {
        // The scroll bar is hidden until showScrollBar(true), because mShowScrollBar starts false.
        // The glow is enabled by default.
        super(textureManager, renderer, component);
        mRenderer = renderer;
        mComponent = component;

        mScrollbar = new FrameTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mScrollbar.setAlpha(ALPHA);
        mLayoutBounds = new LayoutBounds(LayoutBounds.Type.WRAP_CONTENT);
        mGlowTex = new GradientTexture(mRenderer, CameraApp
                .getInstance().getColor(R.color.button_active_color), GradientTexture.DIRECTION.UP);
        mShowGlowTex = true;
        mViewMatrixOffset = new Vector3F();
        mViewMatrix = new float[16];

        // The origin matrix is static and shared by all instances; setting it again gives the same
        // values.
        setViewMatrixOrigin();
        setDraggable(false);
        setClickable(false);
    }

    public ScrollableListTexture(iGlComponent component, iTextureManager textureManager,
            iRenderer renderer, boolean scrollPastEnd) {
        this(component, textureManager, renderer);
        // Lets a slow drag release scroll back; see onDragEnd.
        mAllowScrollBack = scrollPastEnd;
    }

    public void setBackgroundColor(int color, boolean reverseGamma) {
        super.setBackgroundColor(color);
    }

    /**
     * Specifies the overall bounds of this list and lays it out again. Default setting is
     * WrapContent, for which layout() estimates this list's bounds from its contents.
     * 
     * @param bounds
     */
    public void setLayoutBounds(LayoutBounds bounds) {
        mLayoutBounds = bounds;
        mResizeFbo = true;
        doLayout();
    }

    public LayoutBounds getLayoutBounds() {
        return mLayoutBounds;
    }

    /**
     * Must be called on GL thread.
     */
    @Override
    public void loadTexture() {
        super.loadTexture();

        mDensity = mRenderer.getSurfaceDensity();

        mScrollbar.loadTexture();
        // The bar is WIDTH dp wide; the half-scale suggests a quad two units across.
        mScrollbar.setPostScale(mDensity * WIDTH / 2, mDensity * WIDTH / 2, 1);

        mGlowTex.loadTexture();
        mGlowTex.setVisibility(false);

        mScrollbar.setPostScale(mDensity * WIDTH / 2, mDensity * WIDTH / 2, 1);

        mGlowAnimation = new WheelEdgeGlowAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mGlowTex.setVisibility(false);
            }
        });
        // start glow animation once to initialize the component colors
        mGlowAnimation.startAnimation(mGlowTex, mDisplayOrientation);

    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();

        mScrollbar.unloadTexture();
        mGlowTex.unloadTexture();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        super.onSurfaceChanged(previewSize);

        //do not scale the bar since it has explicitly set dp size
    }

    /**
     * Whether to show the scroll bar
     * 
     * @param show
     */
    public void showScrollBar(boolean show) {
        // Removes any pending or running fade so the bar reappears at full ALPHA before the
        // visibility check.
        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);
        mShowScrollBar = show;
        mScrollbar.setAlpha(ALPHA);
        if (updateScrollBarVisibility()) {
            fadeOutDelayed();
        }
    }

    public void showGlowTex(boolean show) {
        mShowGlowTex = show;
    }

    /**
     * overwrite translate to update the scroll bar
     */
    @Override
    public void setPostTranslation(float x, float y, float z) {
        // Routed through the Vector3F overload so the scroll bar is updated in one place.
        setPostTranslation(new Vector3F(x, y, z));
    }

    /**
     * overwrite translate to update the scroll bar
     */
    @Override
    public void setPostTranslation(Vector3F pos) {
        super.setPostTranslation(pos);
        updateScrollPosition();
    }

    /**
     * During onscreen, the texture can have a onRender size which is different from the layout
     * size. For example during a 'match_view' layout, the texture can have a onScreen size which
     * maximizes its area onto the view window. can be different from the {@link #getLayoutSize()}
     * 
     * @return the shape of the texture while on screen
     */
    @Override
    public Point getOnScreenSize() {
        // FIXED uses the explicit bounds, MATCH_VIEW the whole surface, and WRAP_CONTENT the
        // laid-out size truncated to ints.
        switch (mLayoutBounds.getType()) {
            case FIXED:
                return new Point(mLayoutBounds.getWidth(), mLayoutBounds.getHeight());
            case MATCH_VIEW:
                return new Point(mRenderer.getSurfaceSize());
            case WRAP_CONTENT:
                return new Point((int) mSize.x, (int) mSize.y);
            default:
                return new Point((int) mSize.x, (int) mSize.y);
        }
    }

    @Override
    public synchronized void doLayout() {
        // Copied before layout() so the check below uses the bounds type as it was before this
        // layout.
        LayoutBounds oldBounds = new LayoutBounds(getLayoutBounds());
        layout();
        mDirty = true;
        // if the old bounds were not wrap-content, then do not need to re-size the FT since
        // (width and height are already set and can not be changed by the children of this
        // container) Note: The bounds of the child contents can change independently if the
        // child is a container as well, but those bounds checks are handled by the children
        if (LayoutBounds.Type.WRAP_CONTENT == oldBounds.getType()) {
            // Only wrap-content sizes follow the children. For other types mResizeFbo keeps
            // whatever it was set to, for example by setLayoutBounds.
            mResizeFbo = (mOffScreenTexture.getSize().x != (int) mSize.x || mOffScreenTexture
                    .getSize().y != (int) mSize.y);
        }

        Point effectiveSize = getOnScreenSize();
        PointF layoutSize = getLayoutSize();
        // The glow spans the on-screen width, is 50 dp tall, and is anchored at the left edge and
        // the bottom of the layout.
        mGlowTex.setPreScale(effectiveSize.x, mDensity * 50, 1);
        mGlowTex.setTranslation(effectiveSize.x / -2f, layoutSize.y / -2, 0);
        // Every layout resets the scroll to pc = 0.
        scrollTo(0.f);
        if (Util.VERBOSE) {
            Log.v(TAG, "doLayout " + this);
        }
    }

    /**
     * Position at percentage along the scroll area
     * 
     * @param pc which is a value between 0 and 1
     */
    public void scrollTo(float pc) {
        if (Util.VERBOSE) {
            Log.v(TAG, "scrollTo:" + pc);
        }
        PointF size = getLayoutSize();
        Point screenSize = getOnScreenSize();
        // Scroll range in units. Example: layout 1000, screen 400 gives 600, so pc 0 maps to
        // offset -300, 0.5 to 0, and 1 to +300.
        float scrollHeight = size.y - screenSize.y;
        mViewMatrixOffset.set(0, pc * scrollHeight - scrollHeight / 2, 0);
        // Clamping keeps pc values outside 0..1 within the scroll bounds.
        limitViewMatrixToScrollBounds();
        setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
    }

    /**
     * Position at percentage along the scroll area
     * 
     * @param pc which is a value between 0 and 1
     */
    public void animateScrollTo(final float pc) {
        PointF size = getLayoutSize();
        Point screenSize = getOnScreenSize();
        final float scrollHeight = size.y - screenSize.y;
        // Unlike the fling, this animation's value is the absolute offset, moving from the current
        // offset to the target.
        final float startOffset = mViewMatrixOffset.y;
        final float endOffset = pc * scrollHeight - scrollHeight / 2;
        mAnimationTracker.cancelAnimation(ANIM_SPIN);
        // Animate using DecelerateInterpolator.
        final GeneralAnimation scrollAnim = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void applyValue(Animation animation, float value) {
                        mViewMatrixOffset.set(0, value, 0);
                        setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
                        updateScrollPosition();
                        float pull = limitDragToScrollBounds();
                        mRenderer.requestRenderSurface();
                        if (pull > 0.1f || Math.abs(value - endOffset) < 0.1f) {
                            animation.cancelAnimation();
                        }
                    }
                }, SCROLL_DURATION, startOffset, endOffset, Animation.RepeatMode.RESTART, 0);
        scrollAnim.setInterpolator(new DecelerateInterpolator());
        scrollAnim.startAnimation(ScrollableListTexture.this, mDisplayOrientation);
        mAnimationTracker.addAnimation(scrollAnim, ANIM_SPIN);

    }

    /**
     * update scroll position and delay fade out bar fades out after delay as long as it is not
     * fixed
     */
    protected void updateScrollPosition() {
        // Also returns early when the content fits, so scrollRange below is always positive and
        // the division is defined.
        if (!updateScrollBarVisibility()) {
            //not necessary to update scroll bar position
            return;
        }

        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);
        PointF size = getLayoutSize();
        Point screenSize = getOnScreenSize();

        float scrollRange = size.y - screenSize.y;
        // Example: range 600 and offset 0 give scrollPc 0.5.
        float scrollPc = (scrollRange / 2 + new Vector3F(mViewMatrixOffset).y) / scrollRange;
        // Bar length is proportional to the visible fraction. Example: screen 400 over layout 1000
        // gives 160.
        float scrollBarHeight = (screenSize.y / size.y) * screenSize.y;
        // Example: size 1000, bar 160, pc 0 gives 500, and pc 1 gives 500 - 840 = -340.
        float scrollBarY = size.y / 2 - (size.y - scrollBarHeight) * scrollPc;
        mScrollbar.setPostScale(mDensity * WIDTH / 2, scrollBarHeight / 2, 1);
        float scrollTx = screenSize.x / 2f - mScrollbar.getScaledWidth() / 2;
        mScrollbar.setPostTranslation(scrollTx, scrollBarY - scrollBarHeight / 2, 0);
        // Every scroll restarts the fade delay, so the bar stays while scrolling continues.
        fadeOutDelayed();
        // Below 2 percent the glow is flipped vertically.
        mGlowTex.setPostScale(1f, scrollPc < 0.02f ? -1 : 1, 1);

        if (Util.VERBOSE) {
            Log.v(TAG, "updateScrollPosition scrollPc:" + scrollPc + " scrollLengh:"
                    + scrollBarHeight);
        }

    }

    public synchronized void showLimitingGlow(boolean pull, float magnitude) {
        if (Util.VERBOSE) {
            Log.v(TAG, "showLimitingGlow pull:" + pull + " magnitude:" + magnitude);
        }
        // A pull of false while the glow is still running releases it. Otherwise, when the glow is
        // enabled, it is shown and pulled by magnitude, which is 0 to 1.
        if (!pull) {
            if (!mGlowAnimation.isFinished()) {
                mGlowAnimation.onRelease();
            }
        } else if (mShowGlowTex) {
            mGlowTex.setVisibility(true);
            mGlowAnimation.onPull(magnitude);
        }
    }

    /**
     * Automatically turn off the scroll bar if no scrolling is needed.
     */
    protected boolean updateScrollBarVisibility() {
        final float scrollBarAlpha = mScrollbar.getAlpha();
        // check if the alpha has been set by someone other than this
        if (Math.abs(scrollBarAlpha - ALPHA) > EPSILON_ALPHA) {
            // An alpha changed elsewhere, such as 0 after a fade, is reset to ALPHA.
            mScrollbar.setAlpha(ALPHA);
        }
        boolean wasVisible = mScrollbar.isVisible();
        PointF size = getLayoutSize();
        Point screenSize = getOnScreenSize();
        boolean hasScroll = size.y > screenSize.y;
        if (!hasScroll) {
            mScrollbar.setVisibility(false);
        } else {
            // When content overflows, visibility follows mShowScrollBar.
            mScrollbar.setVisibility(mShowScrollBar);
        }
        // Marks the texture dirty only when visibility or alpha actually changed.
        boolean tookMatter = (wasVisible != mScrollbar.isVisible())
                || (scrollBarAlpha != mScrollbar.getAlpha());
        if (tookMatter) {
            setDirty();
        }
        // Reports whether the content overflows, regardless of whether the bar is shown.
        return hasScroll;
    }

    /**
     * advance the glow and running animations before drawing
     */
    @Override
    public synchronized void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
        if (!mGlowAnimation.isFinished()) {
            mGlowAnimation.animationUpdate(viewMatrix);
            //keep redraw as long as glow is visible
            setDirty();
        }

        if (mAnimationTracker.animationUpdate(viewMatrix)) {
            //redraw if there are any running animations
            setDirty();
        }

    }

    @Override
    protected void onDrawFboContents(float[] viewMatrix, float[] projectionMatrix) {
        // Draws with this list's own scrolled view matrix, not the one passed in. The scroll bar
        // is drawn last so it sits on top of the contents and the glow.
        super.onDrawFboContents(mViewMatrix, projectionMatrix);
        mGlowTex.draw(mViewMatrix, projectionMatrix);
        mScrollbar.draw(mViewMatrix, projectionMatrix);
    }

    /**
     * Callback method to be invoked when a FragmentUiTouchEvent is received.
     * 
     * @param ev The MotionEvent
     * @return True iff the event was consumed.
     */
    @Override
    public boolean onUiEvent(MotionEvent ev) {
        boolean result = false;
        Point screenSize = getOnScreenSize();
        // Y grows upward: top edge +h/2, bottom edge -h/2.
        RectWrapper onScreenrect = new RectWrapper(-screenSize.x / 2f, screenSize.y / 2f,
                screenSize.x / 2f, -screenSize.y / 2f);
        MotionEvent seenByList = undoMotionEventTransforms(ev);
        // The hit test uses list coordinates, but super receives the original event.
        if (onScreenrect.contains(seenByList.getX(), seenByList.getY())) {
            result = super.onUiEvent(ev);
        }
        seenByList.recycle();
        return result;
    }

    /**
     * Handles drag events on a ScrollableListTexture. Deltas are passed directly to the appropriate
     * method in the inner class responsible for composing ScrollableListTexture drag behaviors.
     * 
     * @param dpPoint
     * @param delta
     * @param cancel
     * @see com.motorola.camera.ui.widgets.gl.DragBehavior
     */
    public void doDrag(PointF dpPoint, float delta, boolean cancel) {
        // Sign inverted relative to onDrag.
        mDragScroll.drag(dpPoint, -delta, cancel, mComponent);
    }

    /**
     * User is interacting with the list. Whether the intention is to scroll, click an item or long
     * press, appropriate action can be taken based on the motion
     * 
     * @param cancel
     * @param dpPoint the coordinate of the latest motion event
     * @param delta deltas since last motion event
     * @param velocity
     * @param accel
     * @param duration
     * @param dropped
     */
    @Override
    protected synchronized void onDrag(boolean cancel, PointF dpPoint, PointF delta,
            Vector3F velocity, long accel, long duration, boolean dropped) {

        float deltaRelativeToListOrientation;
        // A null delta still reaches drag as 0, so cancel and drag-end handling still run.
        if (delta == null) {
            deltaRelativeToListOrientation = 0;
        } else if (mDisplayOrientation == 0
                || mDisplayOrientation == 180) {
            deltaRelativeToListOrientation = delta.y;
        } else {
            deltaRelativeToListOrientation = delta.x;
        }

        mDragScroll.drag(dpPoint, deltaRelativeToListOrientation, cancel, mComponent);
    }

    /**
     * Call super then set dirty
     */
    @Override
    protected void onSingleTap(PointF tapPoint, long delay, long duration) {
        super.onSingleTap(tapPoint, delay, duration);

        mDirty = true;
    }

    @Override
    public Vector3F getViewMatrixOffset() {
        return mViewMatrixOffset;
    }

    @Override
    public String toString() {
        return super.toString() + " layoutBounds:" + mLayoutBounds + " viewOffset:"
                + mViewMatrixOffset;
    }

    /**
     * Fade out after a delay
     */
    protected void fadeOutDelayed() {
        if (mShowScrollBar && mScrollbar.isVisible()) {
            // Callers remove pending callbacks first, so at most one fade is queued.
            mHandler.postDelayed(mFadeRunnable, 1000L);
        }
    }

    /**
     * Sets the origin view matrix, looking from z=20 at the origin
     */
    private static void setViewMatrixOrigin() {
        Matrix.setLookAtM(VIEW_MATRIX_ORIGIN, 0, 0, 0, 20f, 0, 0, 0, 0, 1, 0);
    }

    /**
     * sets the viewMatrix by translating the origin view matrix by the given offset
     * 
     * @param point
     */
    protected void setViewMatrixOffsetFromOrigin(Vector3F point) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setViewMatrixOffsetFromOrigin:" + point);
        }
        // Stores the passed vector by reference, so later changes to it also change the offset.
        mViewMatrixOffset = point;
        // A new array each time means the array mViewMatrix pointed to before is never changed in
        // place.
        float[] newViewMatrix = new float[16];
        System.arraycopy(VIEW_MATRIX_ORIGIN, 0, newViewMatrix, 0, 16);
        Texture.translate(newViewMatrix, point.x, point.y, point.z);
        mViewMatrix = newViewMatrix;
        mDirty = true;
    }

    /**
     * Clamps the view offset to the scroll bounds.
     * 
     * @return The scaled distance the offset was clamped by, at most 1, zero if within bounds
     */
    protected float limitDragToScrollBounds() {
        Vector3F oldViewMatrixOffset = new Vector3F(mViewMatrixOffset);
        limitViewMatrixToScrollBounds();
        // An overshoot of 10 gives 0.5; 20 or more gives 1.
        return Math.min(oldViewMatrixOffset.distance(mViewMatrixOffset) * 0.05f, 1);
    }

    protected void limitViewMatrixToScrollBounds() {
        PointF pcSize = getLayoutSize();
        Point size = getOnScreenSize();
        // constrain y to be within bounds
        float yEdge;
        // Content smaller than the screen allows an offset of up to half the difference either
        // way.
        if (pcSize.y < size.y) {
            // keep list vertically centered if layout bounds of list is less than screen size
            yEdge = size.y / 2f - pcSize.y / 2f;
        } else {
            // Example: layout 1000, screen 400 clamps the offset to ±300, the same range scrollTo
            // uses.
            yEdge = pcSize.y / 2f - size.y / 2f;
        }
        float xEdge;
        if (pcSize.x < size.x) {
            // keep list horizontally centered if layout bounds of list is less than screen size
            xEdge = size.x / 2f - pcSize.x / 2f;
        } else {
            xEdge = pcSize.x / 2f - size.x / 2f;
        }
        Vector3F oldValue = new Vector3F(mViewMatrixOffset);
        // z is always reset to 0.
        mViewMatrixOffset.set(Math.min(Math.max(-xEdge, oldValue.x), xEdge),
                Math.min(Math.max(-yEdge, oldValue.y), yEdge), 0);

    }

}
