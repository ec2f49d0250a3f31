/*
 * Lets the user pinch-zoom, pan, fling and double-tap a page frame while tapped text views inside
 * it stay clickable. onInterceptTouchEvent claims down, move, up and second-finger-down events,
 * and onTouchEvent sends each one to the scale detector (several fingers) or the gesture detector
 * (one finger). The two listener classes change the frame's scale and translation through scale(),
 * setTranslation() and restore(). Every translation is clamped by getLimits(), which depends on
 * the current scale. init() must run before any touch or scale() call, because it creates the
 * detectors and looks up the two child views that every path uses.
 */
package com.motorola.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;

import com.motorola.camera.utility.DisplayMetricsHelper;

public class ZoomableRelativeLayout extends RelativeLayout {

  /**
   * A scale below 1.1 counts as unzoomed: ending a pinch there snaps back, a double tap zooms in,
   * and fling and hit-rect scaling do nothing; onScroll also treats exactly 1.1 as unzoomed.
   */
  private static final float MIN_ZOOM_THRESHOLD = 1.1f;
  private static final float MIN_ZOOM = 1f;
  private static final float MAX_ZOOM = 5f;
  private static final float DOUBLE_TAP_ZOOM_VALUE = 2f;
  /**
   * mScaleFactor is the scale currently applied to the frame, and mLastScale is its value when the
   * current pinch began.
   */
  private float mScaleFactor = 1.f;
  private float mLastScale = 1.f;
  /**
   * Finger span at pinch start; onScale divides by it to get the zoom relative to the start of the
   * gesture.
   */
  private float mStartingSpan;
  private boolean mPan = false;
  /**
   * Set by the first onScroll and cleared on a one-finger ACTION_UP that ends a pan or pinch, just
   * before that event reaches the gesture detector, so a fling on release is not blocked by this
   * flag.
   */
  private boolean mStartScrolling = false;
  private boolean mPinch = false;
  private GestureDetector mGestureDetector;
  private ScaleGestureDetector mScaleGestureDetector;
  private FrameLayout mFrameLayout;
  private RelativeLayout mRelativeLayout;
  private FlingAnimation mFlingAnimationX;
  private FlingAnimation mFlingAnimationY;

  public ZoomableRelativeLayout(Context context) {
    super(context);
  }

  public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ZoomableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.save();
    super.dispatchDraw(canvas);
    canvas.restore();
  }

  /**
   * Scales the FrameLayout containing the result view
   * @param scaleFactor the new scale factor for both axes
   */
  public void scale(float scaleFactor) {
    // After the scale changes, the current translation is passed through setTranslation again so
    // it is re-clamped to the limits for the new scale; zooming out shrinks the limits and pulls
    // the frame back.
    mScaleFactor = scaleFactor;

    mFrameLayout.setScaleX(mScaleFactor);
    mFrameLayout.setScaleY(mScaleFactor);
    setTranslation(new PointF(mFrameLayout.getTranslationX(), mFrameLayout.getTranslationY()),
            false);
    invalidate();
  }

  /**
   * Method to calculate relevant bounds for the views, based on the page
   * width and height
   * @return PointF values of the x and y limits to set the translation to
   */
  private PointF getLimits() {
    Point point = new Point(mFrameLayout.getWidth(), mFrameLayout.getHeight());

    // 16dp is converted to whole pixels and then multiplied by the scale. Example: width 1000,
    // density 2, scale 2 gives margin 64 and filterX 64 + (1000 - 500) = 564. At scale 1 the limit
    // is just the margin, 32.
    float margin = (int) (16*DisplayMetricsHelper.getDisplayMetrics(getContext()).density);
    margin *= mScaleFactor;

    float filterX = margin + ((point.x / 2.f * mScaleFactor) - (point.x / 2.f));
    float filterY = margin + ((point.y / 2.f * mScaleFactor) - (point.y / 2.f));

    return new PointF(filterX, filterY);
  }

  /**
   * Sets the translation or the size to which the content will move, either by panning or
   * double tap zoom in
   * @param pointF the requested translation, clamped to the limits
   * @param doubleTapZoom whether the translation comes from a double tap zoom, which inverts it
   */
  public void setTranslation(PointF pointF, boolean doubleTapZoom) {
    PointF limits = getLimits();

    float filterX = pointF.x;
    float filterY = pointF.y;
    // Keeps the sign and caps the size at the limit, so 700 becomes 564 and -700 becomes -564 with
    // the limits above. A double tap negates both axes (the x and y ternaries are written
    // differently but both give -1), so the frame moves opposite to the tap's offset.
    filterX = Math.min(limits.x, Math.abs(filterX)) * Math.signum(filterX) *
            (doubleTapZoom ? -1 : 1);
    filterY = Math.min(limits.y, Math.abs(filterY)) * Math.signum(filterY) *
            (!doubleTapZoom ? 1 : -1);

    mFrameLayout.setTranslationX(filterX);
    mFrameLayout.setTranslationY(filterY);
  }

  /**
   * Restores the view to the original frame with scale factor set to 1 and the translation to 0
   */
  public void restore() {
    // Writes scale and translation directly without clamping; mLastScale is left alone because
    // onScaleBegin overwrites it.
    mScaleFactor = 1.f;
    mFrameLayout.setTranslationX(0.f);
    mFrameLayout.setTranslationY(0.f);
    mFrameLayout.setScaleX(mScaleFactor);
    mFrameLayout.setScaleY(mScaleFactor);

    requestLayout();
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    // Intercepting these actions means children never receive them directly; a child is clicked
    // only through performClick in onSingleTapConfirmed. Pointer-up and cancel are not intercepted
    // here.
    final int action = ev.getAction();
    switch (action & MotionEvent.ACTION_MASK) {

      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_DOWN: {
        return true;
      }

      case MotionEvent.ACTION_MOVE: {
        return true;
      }

      case MotionEvent.ACTION_UP: {
        return true;
      }

      case 0x00000006: // ACTION_POINTER_UP
      case MotionEvent.ACTION_CANCEL: {
        return false;
      }
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Each action is routed by the current pointer count, and the pan and pinch flags are updated
    // so onScroll and ACTION_UP know which gesture is running.
    final int pointerCount = ev.getPointerCount();
    final boolean isMultiTouch = pointerCount > 1;
    final int action = ev.getAction();
    switch (action & MotionEvent.ACTION_MASK) {

      case MotionEvent.ACTION_DOWN:
        return isMultiTouch ? mScaleGestureDetector.onTouchEvent(ev):
                mGestureDetector.onTouchEvent(ev);

      case MotionEvent.ACTION_MOVE:
        if (isMultiTouch) {
          mPinch = true;
          return mScaleGestureDetector.onTouchEvent(ev);
        } else {
          mPan = true;
          return mGestureDetector.onTouchEvent(ev);
        }

      // A second finger turns a pan into a pinch, so onScroll stops translating until the pinch is
      // over.
      case 0x00000005: // ACTION_POINTER_DOWN
        mPinch = true;
        mPan = false;
        return mScaleGestureDetector.onTouchEvent(ev);

      case 0x00000006: // ACTION_POINTER_UP
        return mScaleGestureDetector.onTouchEvent(ev);


      case MotionEvent.ACTION_UP:
        // If a pan or pinch was in progress, both flags are cleared first. The event then goes to
        // whichever detector matches the pointer count.
        if (mPinch || mPan) {
          mPinch = false;
          mPan = false;
          if (isMultiTouch) {
            return mScaleGestureDetector.onTouchEvent(ev);
          } else {
            mStartScrolling = false;
            return mGestureDetector.onTouchEvent(ev);
          }
        }
        return mGestureDetector.onTouchEvent(ev);
    }
    // Any other action, such as cancel, is consumed without reaching either detector.
    return true;
  }

  public void init() {
    mScaleGestureDetector = new ScaleGestureDetector(getContext(), new OnScaleListener());
    mGestureDetector = new GestureDetector(getContext(), new OnPanListener());
    mRelativeLayout = (RelativeLayout) findViewById(R.id.ocrLayout);
    mFrameLayout = (FrameLayout) findViewById(R.id.ocrPage);
  }

  private class OnScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Snapshotting the scale and span makes each onScale absolute for the gesture. Example:
      // start scale 1.5 and span 200, current span 300 gives 1.5 * 300 / 200 = 2.25.
      mLastScale = mScaleFactor;
      mStartingSpan = detector.getCurrentSpan();
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      float scaleFactor = mLastScale * detector.getCurrentSpan() / mStartingSpan;
      // A value outside 1 to 5 is dropped rather than clamped, so the frame keeps the last
      // accepted scale.
      if (scaleFactor < MIN_ZOOM || scaleFactor > MAX_ZOOM) {
        return false;
      }
      scale(scaleFactor);
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // A pinch that ends below the threshold snaps fully back to scale 1 with no translation.
      if (mScaleFactor < MIN_ZOOM_THRESHOLD) {
        restore();
      }
      mPinch = false;
    }
  }

  private class OnPanListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {

      // Every child is tested, so overlapping hit areas can fire more than one click. Every child
      // must be a TextView, or the cast throws.
      int allChildsCount = mRelativeLayout.getChildCount();

      //iterate over all child views of the RelativeLayout
      for (int i = 0; i < allChildsCount; i++) {
        TextView view = (TextView) mRelativeLayout.getChildAt(i);
        Rect rect = new Rect();
        view.getHitRect(rect);

        //offset the rect according to the RelativeLayout and FrameLayout that contains it
        rect.offset((int) (mRelativeLayout.getX() + mFrameLayout.getX()),
                (int) (mRelativeLayout.getY() + mFrameLayout.getY()));

        if (scaleRect(rect).contains((int)event.getX(), (int)event.getY())) {
          view.performClick();
        }
      }
      return true;
    }

    /**
     * Changes the hit boxes so that they follow the pinch-zoom effect
     * @param rect containing the hit area of a view to be scaled
     * @return a scaled rect of the one passed in
     */
    private Rect scaleRect(Rect rect) {

      // Below the threshold the rect is returned unscaled, even for scales between 1 and 1.1.
      if (mScaleFactor < MIN_ZOOM_THRESHOLD) {
        return rect;
      }

      // The frame scales about its pivot, which moves with its translation.
      float pivotX = mFrameLayout.getX() + mFrameLayout.getPivotX();
      float pivotY = mFrameLayout.getY() + mFrameLayout.getPivotY();

      // Each edge is mapped about the pivot. Example: pivot 500, left edge 600, scale 2 gives 500
      // + 100 * 2 = 700.
      return new Rect((int) (pivotX + (rect.left - pivotX) * mScaleFactor),
              (int) (pivotY + (rect.top - pivotY) * mScaleFactor),
              (int) (pivotX + (rect.right - pivotX) * mScaleFactor),
              (int) (pivotY + (rect.bottom - pivotY) * mScaleFactor));
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

      // When unzoomed, the scale doubles and the frame then moves by the tap's offset from the
      // view centre, negated and clamped. When zoomed, the double tap restores instead.
      if (mScaleFactor < MIN_ZOOM_THRESHOLD) {
        scale(mScaleFactor * DOUBLE_TAP_ZOOM_VALUE);

        setTranslation(new PointF(e.getX() - getWidth()/2.f,
                e.getY() - getHeight()/2.f), true);

      } else {
        restore();
      }
      requestLayout();
      return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      // Returning false leaves the double-tap's follow-up down, move and up events unhandled here.
      return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      // A new touch stops any fling still running, so the content halts under the finger.
      if (mFlingAnimationX != null) {
        mFlingAnimationX.cancel();
      }
      if (mFlingAnimationY != null) {
        mFlingAnimationY.cancel();
      }
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      // No fling when unzoomed or while mStartScrolling is still set.
      if (mScaleFactor < MIN_ZOOM_THRESHOLD || mStartScrolling) {
        return false;
      }

      PointF limits = getLimits();

      // An axis is animated only if its translation is strictly inside the limits. The fling
      // starts at the release velocity, is bounded to plus or minus the limit and uses friction 1.
      if (mFrameLayout.getTranslationX() < limits.x &&
              mFrameLayout.getTranslationX() > -limits.x) {
        mFlingAnimationX = new FlingAnimation(mFrameLayout, DynamicAnimation.TRANSLATION_X);
        mFlingAnimationX.setStartVelocity(velocityX).
                setMinValue(-limits.x).
                setMaxValue(limits.x).
                setFriction(1f).start();
      }

      if (mFrameLayout.getTranslationY() < limits.y &&
              mFrameLayout.getTranslationY() > -limits.y) {
        mFlingAnimationY = new FlingAnimation(mFrameLayout, DynamicAnimation.TRANSLATION_Y);
        mFlingAnimationY.setStartVelocity(velocityY).
                setMinValue(-limits.y).
                setMaxValue(limits.y).
                setFriction(1f).start();
      }

      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

      if (mScaleFactor <= MIN_ZOOM_THRESHOLD) {
        return false;
      }
      // During a pinch the scroll is consumed but does not pan, so two-finger movement does not
      // also translate the frame.
      if (mScaleGestureDetector.isInProgress() || mPinch) {
        return true;
      }

      if (!mStartScrolling) {
        mStartScrolling = true;
      }
      // distanceX and distanceY are the previous position minus the current one, so subtracting
      // them makes the content follow the finger.
      float filterX = mFrameLayout.getTranslationX() - distanceX;
      float filterY = mFrameLayout.getTranslationY() - distanceY;

      setTranslation(new PointF(filterX, filterY), false);

      mFrameLayout.requestLayout();

      return true;
    }
  }
}
