/*
 * Draws a curved "pro mode" control: a fixed arc across the top of a circle far larger than the
 * screen, value marks placed around it, and a slider child that rotates about the circle's center.
 * The wheel kind read from layout attributes picks which marks are built and how many degrees one
 * value step takes. Touches near the ring rotate the slider, clamped to ±mStartDegrees. On release
 * the angle is snapped to the nearest step and reported to a single listener. The constructor must
 * run its steps in order: the screen width comes before the geometry, and the styled attributes
 * are read before the slider is built and then recycled.
 */
package com.motorola.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The view used change the settings.
 */
public class BigWheelSeekBarView extends RelativeLayout {
    /**
     * Arc start in canvas degrees, clockwise from 3 o'clock; with SWEEP_ANGLE the drawn arc runs
     * from -130 to -50, 40 degrees each side of straight up.
     */
    private static final float START_ANGLE = -130f;
    /**
     * Slider travel per pixel of raw screen width; getStartDegrees turns it into the rotation
     * limit.
     */
    private static final float PER_DEGREES = 0.018f;
    /**
     * Half the slider travel in degrees; rotations are clamped to [-mStartDegrees, mStartDegrees],
     * and the first mark sits at -mStartDegrees.
     */
    private int mStartDegrees = 0;

    private static final float SWEEP_ANGLE = 80;

    /**
     * In dp; initPaint multiplies it by display density.
     */
    public static final float TEXT_SIZE = 9f;

    private static final float SMALL_TEXT_SIZE = 9f;

    /**
     * Touch tolerance in dp around the ring for a first touch; OFFSET_TO_LINE_MOVE is the wider
     * tolerance used while dragging, so a drag is not lost when the finger drifts off the ring.
     */
    private static final float OFFSET_TO_LINE_CLICK = 40f;

    private static final float OFFSET_TO_LINE_MOVE = 120f;

    public static final String TAG = "BigWheelSeekBarView";

    /**
     * Wheel center in view pixels; static, so every instance shares the value set by the last
     * calculateBigWheelPos call.
     */
    private static float cX;

    private static float cY;

    /**
     * The context the view is added to.
     */
    private Context mContext;

    /**
     * Ring radius in pixels, compared with the touch distance in isTouchOnLine.
     */
    private int circleR = 1;

    float viewHeight = 0;

    private Resources mResources;

    private float mDensity;

    /**
     * Entry 0 is a String label and the rest are Bitmaps; drawWhiteBalanceMark casts by that
     * index.
     */
    private List<Object> mWhiteBalanceBitmaps = new ArrayList<Object>();

    /**
     * Same layout as mWhiteBalanceBitmaps: a String label at index 0 followed by Bitmaps.
     */
    private List<Object> mMfBitmaps = new ArrayList<Object>();

    private List<String> mISOStrings = new ArrayList<String>();

    private List<String> mExpStrings = new ArrayList<String>();

    private List<String> mShutterStrings = new ArrayList<String>();


    private static final int NOT_SET = -1;

    private static final int EXPOSURE   = 0;

    private static final int ISO        = 1;

    private static final int SHUTTER    = 2;

    private static final int MF         = 3;

    private static final int WB         = 4;

    /**
     * Wheel kind read from the layout attributes, one of the constants above or NOT_SET; it
     * selects the marks, the drawing and the step size.
     */
    private int TYPE = -1;

    private Paint mWhitePaint       = new Paint();

    private Paint mWhiteStrokePaint = new Paint();

    private Paint mBlackPaint       = new Paint();

    private TextPaint mTextPaint    = new TextPaint();
    private TextPaint mTextStrokePaint    = new TextPaint();


    /**
     * Arc traced on the ring rectangle; drawn twice in onDraw, first as an outline and then as the
     * main white line.
     */
    private Path mLiteCircleLinePath = new Path();

    /**
     * Same arc on a rectangle grown by half the background stroke width; drawn only while the
     * wheel is touched.
     */
    private Path mBlackCircleLinePath = new Path();

    /**
     * The lite circle. The view rotates around this circle.
     */
    private RectF rectLiteCircleRectF = new RectF();

    private RectF blackCircleRectF = null;

    /**
     * True between a touch on the ring and its release; gates the background arc in onDraw.
     */
    private boolean mIsCanshowBlackCircle = false;

    /**
     * True only during ACTION_MOVE; it widens the touch tolerance in isTouchOnLine.
     */
    private boolean mIsMoving = false;

    /** The width of the screen. */
    private int mScreenWidth = 0;

    /**
     * Top offset in pixels at which BigBarView draws its bitmap, before rotation.
     */
    private float mBigBarViewFromTop;

    /**
     * Styled attributes held only during construction; both initTypedArray and initBarView read
     * them, and the constructor recycles them afterwards.
     */
    private TypedArray mArrayBigWheel = null;

    public BigBarView mBarView;

    /**
     * Scratch rectangle reused by drawRotateText to measure each label.
     */
    Rect mBoundsRect = new Rect();

    /**
     * Only this constructor builds the geometry, paints, marks, slider and touch listener.
     */
    public BigWheelSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mResources = mContext.getResources();
        mDensity = DisplayMetricsHelper.getDisplayMetrics(getContext()).density;
        initPaint();
        getScreenSize();
        calculateBigWheelPos();
        initTypedArray(attrs);
        initBarView(context, attrs);
        // Recycled after both initTypedArray and initBarView have read it; reading after this
        // point is not allowed.
        mArrayBigWheel.recycle();

        setOnTouchListener((View view, MotionEvent event) -> {
            return handleTouch(view, event);
        });
    }

    public BigWheelSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }


    public BigWheelSeekBarView(Context context) {
        super(context);
        mContext = context;
    }
    /**
     * @param event MotionEvent
     * @return true if the line is touched, otherwise false
     */
    private boolean isTouchOnLine(MotionEvent event) {
        // Distance from the wheel center, truncated to int; the touch counts as on the ring when
        // it lies within the tolerance of circleR, in either direction.
        int dis = distance2Point((int)cX, (int)cY, (int)event.getX(), (int)event.getY());
        if (Util.DEBUG) {
            Log.d(TAG, "Circle R : " + circleR + "  dis: " + dis);
        }

        // Example at density 3: 40 dp gives 120 px for a tap and 120 dp gives 360 px while
        // dragging.
        float delta = mIsMoving ? OFFSET_TO_LINE_MOVE : OFFSET_TO_LINE_CLICK;
        float offset = delta * mDensity;
        return Math.abs(circleR - dis) <= Math.round(offset);
    }

    /**
     * Euclidean distance between two integer points, truncated toward zero.
     */
    private int distance2Point(int x1, int y1, int x2, int y2) {
        float x = (float) (x1 - x2);
        float y = (float) (y1 - y2);
        return (int) Math.sqrt((x*x) + (y*y));
    }

    /**
     * Routes a touch to rotation, feedback and listener calls. Touches near the ring handle DOWN,
     * MOVE and UP. Touches away from it handle only UP, so a drag that slides off the ring still
     * snaps and reports. Every other event returns false.
     */
    private  boolean handleTouch(View view, MotionEvent event) {
        if (Util.DEBUG) {
            Log.d(TAG, "onTouch()CX : " + cX + "CY : " + cY);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "BigCircleSeekBarView-onTouch-- RawY: " + event.getRawY()+ " Y : " + event.getRawX());
        }
        if (isTouchOnLine(event)) {
            if (Util.DEBUG) {
                Log.d(TAG, "touch on line");
            }
            switch (event.getAction()) {
            // Listener callbacks come in this order: onBigWheelTouchDown on DOWN,
            // onBigWheelBarChanging on each MOVE, then onBigWheelBarChanged followed by
            // onBigWheelTouchUp on UP.
            case MotionEvent.ACTION_DOWN:
                if (null != mOnBigWheelBarChangeListener) {
                    mOnBigWheelBarChangeListener.onBigWheelTouchDown(view);
                }
                // Moves the slider to the touch at once and switches it to the pressed bitmap.
                rotationChildView(event);
                mIsCanshowBlackCircle = true;
                mIsMoving = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                mIsCanshowBlackCircle = true;
                mIsMoving = true;

                rotationChildView(event);
                float rotaDegree = mBarView.getRotation();
                float setting_per_degrees = getMiniRotation();
                // Unlike the UP branches, no Math.round is applied here, so the listener receives
                // the angle while the drag is in progress.
                rotaDegree = (rotaDegree + mStartDegrees)/ setting_per_degrees * setting_per_degrees - mStartDegrees;
                if (null != mOnBigWheelBarChangeListener) {
                    mOnBigWheelBarChangeListener.onBigWheelBarChanging(this, rotaDegree);

                }
                return true;
            // Snaps the final angle to the step grid anchored at -mStartDegrees, then reports it.
            case MotionEvent.ACTION_UP:
                mIsMoving = false;
                float degree1 = mBarView.getRotation();
                float settingPerDegrees = getMiniRotation();
                // Example: start 19 and a step of 38/24 ≈ 1.583 degrees; a rotation of 5 gives
                // 24/1.583 ≈ 15.16, which rounds to 15, so the snapped angle is 15*1.583 - 19 =
                // 4.75.
                degree1 = Math.round((degree1 + mStartDegrees) / settingPerDegrees) * settingPerDegrees - mStartDegrees;
                // Pivot is set again so the rotation is about the wheel center.
                mBarView.setPivotX(cX);
                mBarView.setPivotY(cY);
                mBarView.setRotation(degree1);
                mBarView.setCurrentState(MotionEvent.ACTION_UP);
                if (Util.DEBUG) {
                    Log.d(TAG, "MotionEvent.ACTION_UP : " + mBarView.getRotation());
                }
                if(null != mOnBigWheelBarChangeListener) {
                    mOnBigWheelBarChangeListener.onBigWheelBarChanged(this, degree1);
                    mOnBigWheelBarChangeListener.onBigWheelTouchUp(view, degree1);
                }
                // Hides the background arc; the bar's state change to UP restores its normal
                // bitmap.
                mIsCanshowBlackCircle = false;
                return true;
            default:
                return false;
            }


        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "not touch on line");
            }
            switch (event.getAction()) {
            // Same snapping and reporting as an UP on the ring.
            case MotionEvent.ACTION_UP:
                float degree2 = mBarView.getRotation();
                float settingPerDegrees = getMiniRotation();
                degree2 = Math.round((degree2 + mStartDegrees) / settingPerDegrees) * settingPerDegrees - mStartDegrees;
                mBarView.setPivotX(cX);
                mBarView.setPivotY(cY);
                mBarView.setRotation(degree2);
                mBarView.setCurrentState(MotionEvent.ACTION_UP);
                if (Util.DEBUG) {
                    Log.d(TAG, "MotionEvent.ACTION_UP : " + mBarView.getRotation());
                }
                if(null != mOnBigWheelBarChangeListener) {
                    mOnBigWheelBarChangeListener.onBigWheelBarChanged(this, degree2);
                    mOnBigWheelBarChangeListener.onBigWheelTouchUp(view, degree2);
                }
                mIsCanshowBlackCircle = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Rotation limit from the raw display width: for 1080 px, 1080*0.018 + 0.5 = 19.94, truncated
     * to 19 degrees.
     */
    public int getStartDegrees() {
        int width = CameraApp.getInstance().getRawSize().x;
        return (int)(width* PER_DEGREES + 0.5f);
    }

    /**
     * Builds the ring as a 2308-pixel square centered on the screen horizontally, with its top
     * edge at the wheel top margin. It then derives the arc paths, the center and the radius.
     */
    private void calculateBigWheelPos() {
        mStartDegrees = getStartDegrees();
        int pixel = 2308;
        // Half the overhang of the square past each screen edge; for a width of 1080,
        // (2308-1080)>>1 = 614.
        float leftMargin = (pixel - mScreenWidth) >> 1;

        int topMargin = mResources.getDimensionPixelSize(R.dimen.promode_wheel_top_margin);
        // With width 1080 the square spans x from -614 to 1694 and has height 2308, so the center
        // is (540, top+1154).
        rectLiteCircleRectF.set(-leftMargin, topMargin,mScreenWidth
                + leftMargin, mScreenWidth + 2*leftMargin + topMargin);
        mLiteCircleLinePath.addArc(rectLiteCircleRectF, START_ANGLE, SWEEP_ANGLE);

        /* this part is to draw the background so it should have a stroke width*/
        if(null == blackCircleRectF){
            // Built only once, so a repeated call keeps the first background rectangle.
            blackCircleRectF = new RectF(rectLiteCircleRectF);
            int blackStrokeWidth = mResources.getDimensionPixelSize(R.dimen.promode_wheel_background_stroke) / 2;
            blackCircleRectF.set(blackCircleRectF.left - blackStrokeWidth, blackCircleRectF.top - blackStrokeWidth,
                    blackCircleRectF.right + blackStrokeWidth, blackCircleRectF.bottom + blackStrokeWidth);
        }
        mBlackCircleLinePath.addArc(blackCircleRectF, START_ANGLE, SWEEP_ANGLE);
        // Each of these values is shared through the static center fields.
        cX = rectLiteCircleRectF.centerX();
        cY = rectLiteCircleRectF.centerY();
        // Cast before the integer division: 2308/2 = 1154.
        circleR = (int) rectLiteCircleRectF.width() / 2;
    }

    private void getScreenSize() {
        DisplayMetrics metrics = DisplayMetricsHelper.getDisplayMetrics(mContext);
        mScreenWidth = metrics.widthPixels;
    }

    /**
     * Reads the wheel kind from the BigWheel styleable, defaulting to NOT_SET, and builds the
     * marks for it.
     */
    public void initTypedArray(AttributeSet attrs) {
        mArrayBigWheel = getContext().obtainStyledAttributes(attrs, R.styleable.BigWheel);
        TYPE = mArrayBigWheel.getInt(20, NOT_SET);
        initMark();
    }

    /**
     * Creates the slider as child 0, filling the layout, with its normal and pressed bitmaps from
     * the styled attributes.
     */
    private void initBarView(Context context, AttributeSet attrs) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(context, attrs);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        mBarView = new BigBarView(context);
        // RES_ID and PRESSED_RED_ID are used as attribute indices here.
        mBarView.setDrawableID(mArrayBigWheel.getResourceId(BigBarView.RES_ID, NOT_SET));
        mBarView.setPressedDrawableID(mArrayBigWheel.getResourceId(BigBarView.PRESSED_RED_ID, NOT_SET));
        mBigBarViewFromTop = mResources.getDimension(R.dimen.promode_slider_top_margin);
        // Index 0 matters: rotationChildView and onLayout address the slider as getChildAt(0).
        addView(mBarView, 0, lp);
    }

    /**
     * The slider drawn on the wheel. It shows the pressed bitmap while it is
     * touched or dragged and the normal bitmap otherwise.
     */
    public class BigBarView extends ImageView {

        /**
         * Attribute indices into the BigWheel styleable, and also slots in mSelector and resID.
         */
        private static final int RES_ID = 0;
        private static final int PRESSED_RED_ID = 1;
        private Bitmap mBitmap = null;
        /**
         * Last MotionEvent action passed in; DOWN and MOVE select the pressed bitmap.
         */
        private int CURRENT_STATE = -1;
        /**
         * Slot 0 holds the normal bitmap and slot 1 the pressed bitmap.
         */
        private Bitmap[] mSelector = new Bitmap[2];
        private int[] resID = new int[2];
        private Paint mPaint;


        public BigBarView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public BigBarView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public BigBarView(Context context) {
            super(context);
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

        }

        /**
         * Decodes the resource right away and replaces slot 1.
         */
        public void setPressedDrawableID(int resid) {
            resID[1] = resid;
            Bitmap bp = BitmapFactory.decodeResource(getResources(), resid);
            mSelector[1] = bp;
            invalidate();
        }

        public void setDrawableID(int id) {
            resID[0] = id;
            Bitmap bp = BitmapFactory.decodeResource(getResources(), id);
            mSelector[0] = bp;
            invalidate();
        }

        /**
         * Redraws only when the state actually changes.
         */
        public void setCurrentState(int state) {
            if(state != CURRENT_STATE) {
                this.CURRENT_STATE = state;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (Util.DEBUG) {
                Log.d(TAG, "onDraw bitmap");
            }
            super.onDraw(canvas);
            // Draws no slider until both bitmaps are present and not recycled.
            if(mSelector[0] == null || mSelector[0].isRecycled()) return;
            if(mSelector[1] == null || mSelector[1].isRecycled()) return;

            if(CURRENT_STATE == MotionEvent.ACTION_DOWN
                    || CURRENT_STATE == MotionEvent.ACTION_MOVE) {
                mBitmap =  mSelector[1];
            }else {
                mBitmap =  mSelector[0];
            }

            // Drawn centered horizontally at a fixed top offset; the view's own rotation about the
            // wheel center moves it along the arc.
            canvas.drawBitmap(mBitmap, (this.getWidth() - mBitmap.getWidth()) / 2.0f,
                    mBigBarViewFromTop,mPaint);
        }
    }

    /**
     * Degrees per value step: the full travel 2*mStartDegrees divided by the number of intervals,
     * with Math.max(1, …) keeping the divisor at least 1. MF, the kelvin white balance and unknown
     * kinds use 1 degree. Example: 7 ISO values with start 19 give 38/6 ≈ 6.33 degrees.
     */
    private float getMiniRotation() {
        float per_degrees = 1;

        String camera = SettingsManager.getCurrentCameraId();
        switch (TYPE) {
        case EXPOSURE:
            // Intervals are counted in raw compensation units (upper minus lower of the range),
            // not in the EV labels drawn by initExpMark.
            per_degrees = (mStartDegrees* 2.0f)
                    / Math.max(1, SettingsManager
                            .getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                            .getUpper().intValue()
                            - SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                            .getLower().intValue());
            break;
        case ISO:
            per_degrees = (mStartDegrees* 2.0f) / Math.max(1, SettingsManager.get(SettingsManager.ISO).getAllowedSupportedValues(camera).size()-1);
            break;
        case SHUTTER:
            per_degrees = (mStartDegrees* 2.0f) / Math.max(1, SettingsManager.get(SettingsManager.EXPOSURE_TIME).getAllowedSupportedValues(camera).size()-1);
            break;
        case MF:
            break;
        case WB:
            // With kelvin support the wheel snaps to whole degrees; without it, each allowed white
            // balance value gets one step.
            if (!SettingsHelper.isKelvinSupported()) {
	            per_degrees = (mStartDegrees * 2f) / Math.max(1, SettingsManager.get(SettingsManager.WHITE_BALANCE).getAllowedSupportedValues(camera).size()-1);
	        } else {
                per_degrees = 1f;
            }
            break;

        default:
            break;
        }
        return per_degrees;
    }


    /**
     * Angle from the center to the touch, clamped to ±mStartDegrees and applied as the slider's
     * rotation about (cX, cY).
     */
    private void rotationChildView(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        if (Util.DEBUG) {
            Log.d(TAG, "onTouch(), touch X : " + touchX + "  touch Y : " + touchY
                    + "  bottom : " + viewHeight);
        }

        // Example: a touch 100 px right of center and 1154 px above it gives atan(100/1154) ≈ 4.95
        // degrees.
        float degree = calRotation(cX, cY, touchX, touchY);
        float val = degree > mStartDegrees ? mStartDegrees : degree;
        degree = val < -mStartDegrees ? -mStartDegrees : val;
        View child = this.getChildAt(0);
        child.setPivotX(cX);
        child.setPivotY(cY);
        child.setRotation(degree);
        mBarView.setCurrentState(event.getAction());
    }

    /**
     * Sets up the white ring paint, its thin outline paint, the black background paint, and the
     * text fill and outline paints. The text outline copies the fill's size and typeface.
     */
    private void initPaint() {
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setFilterBitmap(true);
        mWhitePaint.setColor(mContext.getColor(R.color.big_wheel_white_paint_color));
        mWhitePaint.setStrokeWidth(mResources.getDimensionPixelSize(R.dimen.promode_wheel_stroke));
        mWhitePaint.setStyle(Paint.Style.STROKE);

        mWhiteStrokePaint.setAntiAlias(true);
        mWhiteStrokePaint.setColor(mContext.getColor(R.color.big_wheel_white_paint_stroke_color));
        mWhiteStrokePaint.setStrokeWidth(2 * DisplayMetricsHelper.getDisplayMetrics(getContext()).density);
        mWhiteStrokePaint.setStyle(Paint.Style.STROKE);

        mBlackPaint.setAntiAlias(true);
        mBlackPaint.setColor(mContext.getColor(R.color.big_wheel_black_paint_color));
        mBlackPaint.setStrokeWidth(mResources.getDimensionPixelSize(R.dimen.promode_wheel_background_stroke));
        mBlackPaint.setStyle(Paint.Style.STROKE);

        mTextPaint.drawableState = getDrawableState();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(TEXT_SIZE
                * DisplayMetricsHelper.getDisplayMetrics(getContext()).density);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        mTextPaint.setColor(mContext.getColor(R.color.big_wheel_white_paint_color));

        mTextStrokePaint.setAntiAlias(true);
        mTextStrokePaint.setTextSize(mTextPaint.getTextSize());
        mTextStrokePaint.setTypeface(mTextPaint.getTypeface());
        mTextStrokePaint.setStyle(Paint.Style.STROKE);
        mTextStrokePaint.setStrokeWidth(mResources.getDimensionPixelSize(R.dimen.promode_wheel_stroke));
        mTextStrokePaint.setColor(getContext().getColor(R.color.big_wheel_white_paint_stroke_color));
    }

    /**
     * Angle in degrees from straight up, positive to the right of center; atan limits the result
     * to ±90.
     */
    private float calRotation(float cx, float cy, float newx, float newy) {
        return (float) (180 * Math.atan((newx - cx) / (cy - newy)) / Math.PI);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (Util.DEBUG) {
            Log.d(TAG, "onMeasure() ==  getTop() : " + getTop() + ", getRight() : " + getRight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Util.DEBUG) {
            Log.d(TAG, "onDraw() ==  getTop() : " + getTop() + ", getRight() : " + getRight());
        }
        // Outline first, then the white line on top of it.
        canvas.drawPath(mLiteCircleLinePath, mWhiteStrokePaint);
        canvas.drawPath(mLiteCircleLinePath, mWhitePaint);
        if (mIsCanshowBlackCircle) {
            canvas.drawPath(mBlackCircleLinePath, mBlackPaint);
        }

        // The marks are drawn on the canvas itself; the slider is drawn by the child view.
        switch (TYPE) {
        case EXPOSURE:
            drawExpMark(canvas);
            break;
        case ISO:
            // An empty list is rebuilt here, so after clearISOMark or clearShutterMark the marks
            // are rebuilt from the current camera on the next draw.
            if (mISOStrings != null && mISOStrings.size() == 0) {
                initISOMark();
            }
            drawISOMark(canvas);
            break;
        case SHUTTER:
            if (mShutterStrings != null && mShutterStrings.size() == 0) {
                initShutterMark();
            }
            drawShutterMark(canvas);
            break;
        case MF:
            drawMFMark(canvas);
            break;
        case WB:
            drawWhiteBalanceMark(canvas);
            break;
          default:
            break;
        }

    }

    /**
     * Entry 0 is drawn as text at -mStartDegrees and the rest as icons. Without kelvin support,
     * marks are spaced evenly across the travel. With kelvin support, the first gap is
     * step_spacing and the rest share what remains, so the last mark lands at +mStartDegrees.
     */
    private void drawWhiteBalanceMark(Canvas canvas) {
        float degrees = -mStartDegrees;
        int count = mWhiteBalanceBitmaps.size();
        Resources r = CameraApp.getInstance().getResources();
        int step_spacing = r.getDimensionPixelSize(R.dimen.promode_wheel_step_spacing);

        for (int i = 0; i < count; i++) {
            if (i == 0) {
                drawRotateText(canvas, (String) mWhiteBalanceBitmaps.get(i), degrees);
            } else {
                drawRotateBitmap(canvas, (Bitmap) mWhiteBalanceBitmaps.get(i), degrees);
            }
            if (SettingsHelper.isKelvinSupported()) {
                if (i == 0) {
                    // Start the sweep angle as a fixed degree (step_spacing)
                    degrees += step_spacing;
                } else {
                    // Example: start 19, step_spacing 8 and 6 entries: -19, then -11, then 7.5
                    // apart, ending at 19.
                    degrees += (mStartDegrees * 2f - step_spacing) / (count - 2);
                }
            } else {
                // Float division: the increment after the last mark is never used, so a single
                // entry (count-1 = 0) draws without error.
                degrees += (mStartDegrees * 2f) / (count - 1);
            }
        }
    }

    /**
     * With the three entries from initMFMark, the text sits at -mStartDegrees, the start icon one
     * step_spacing past it, and the last icon at +mStartDegrees.
     */
    private void drawMFMark(Canvas canvas) {
        float degrees = -mStartDegrees;

        // Set the first step to the defined spacing instead
        Resources r = CameraApp.getInstance().getResources();
        int step_spacing = r.getDimensionPixelSize(R.dimen.promode_wheel_step_spacing);

        if (mMfBitmaps == null) {
            return;
        }

        int count = mMfBitmaps.size();

        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            if (i == 0) {
                // indicate to disable focus control.
                drawRotateText(canvas, (String) mMfBitmaps.get(i), degrees);
            } else {
                if (i == 1) {
                    // Start the sweep angle as a fixed degree
                    degrees += step_spacing;
                } else if (i == count - 1) {
                    // The last step sits at the end of the wheel
                	degrees = mStartDegrees;
                }
                // Index 1 and any middle entries keep the angle set at index 1.
                drawRotateBitmap(canvas, (Bitmap) mMfBitmaps.get(i), degrees);
            }
        }
    }

    /**
     * Marks spread evenly from -mStartDegrees to +mStartDegrees; with the two shutter entries,
     * they sit at -19 and +19 for a start of 19.
     */
    private void drawShutterMark(Canvas canvas) {
        float degrees = -mStartDegrees;
        int count = mShutterStrings.size();
        for (int i = 0; i < count; i++) {
            drawRotateText(canvas, mShutterStrings.get(i), degrees);
            degrees += (mStartDegrees * 2f) / (count - 1);
        }
    }

    /**
     * Integer EV labels spread evenly; five labels with start 19 fall 9.5 degrees apart.
     */
    private void drawExpMark(Canvas canvas) {
        float degrees = -mStartDegrees;
        int count = mExpStrings.size();
        for (int i = 0; i < count; i++) {
            drawRotateText(canvas, mExpStrings.get(i), degrees);
            degrees += (mStartDegrees * 2f) / (count - 1);
        }
    }

    /**
     * Every allowed ISO label, spread evenly over the travel.
     */
    private void drawISOMark(Canvas canvas) {
        float degrees = -mStartDegrees;

        int count = mISOStrings.size();
        for (int i = 0; i < count; i++) {

            drawRotateText(canvas, mISOStrings.get(i), degrees);
            degrees += (mStartDegrees * 2f) / (count - 1);

        }
    }

    /**
     * Rotates the canvas about the wheel center, draws the icon centered at the icon top margin,
     * and restores the canvas so the rotation does not carry over to the next mark.
     */
    private void drawRotateBitmap(Canvas canvas, Bitmap bitmap, float degrees) {

        float newCenterY = mResources.getDimension(R.dimen.promode_icon_step_top_margin);
        canvas.save();
        canvas.rotate(degrees, cX, cY);
        canvas.drawBitmap(bitmap, (this.getWidth() - bitmap.getWidth()) / 2.0f,
                newCenterY, mWhitePaint);
        canvas.restore();
    }

    /**
     * Draws a label rotated about the wheel center, outline first and fill on top. Each pass is
     * measured with its own paint and centered horizontally, with the baseline one text height
     * below the text top margin.
     */
    private void drawRotateText(Canvas canvas, String txt, float degrees) {
        float newCenterY = mResources.getDimension(R.dimen.promode_text_step_top_margin);
        canvas.save();
        canvas.rotate(degrees, cX, cY);

        mTextStrokePaint.getTextBounds(txt, 0, txt.length(), mBoundsRect);
        canvas.drawText(
                txt,
                (getWidth() - mBoundsRect.width()) / 2.0f,
                newCenterY + mBoundsRect.height(),
                mTextStrokePaint);

        mTextPaint.getTextBounds(txt, 0, txt.length(), mBoundsRect);
        canvas.drawText(
                txt,
                (getWidth() - mBoundsRect.width()) / 2.0f,
                newCenterY + mBoundsRect.height(),
                mTextPaint);

        canvas.restore();
    }

    /** {@inheritDoc} */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Util.DEBUG) {
            Log.d(TAG, "onAttachedToWindow");
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (Util.DEBUG) {
            Log.d(TAG, "onFinishInflate");
        }
    }


    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child, the slider, is laid out; viewHeight is read only in a debug log.
        getChildAt(0).layout(l, t - getTop(), r, b);
        viewHeight = getHeight();
    }

    /**
     * Sets the slider angle directly, with no clamping, snapping or listener calls.
     */
    public void rotationBarView(float degrees) {
        mBarView.setPivotX(cX);
        mBarView.setPivotY(cY);
        mBarView.setRotation(degrees);
    }

    /**
     * Builds the mark list for TYPE from SettingsManager's current camera. Runs once during
     * construction; ISO and shutter marks can be rebuilt later through clear* and onDraw.
     */
    public void initMark() {
        switch (TYPE) {
        case EXPOSURE:
            initExpMark();
            break;
        case ISO:
            initISOMark();
            break;
        case SHUTTER:
            initShutterMark();
            break;
        case MF:
            initMFMark();
            break;
        case WB:
            initWhiteBalanceMark();
            break;
        default:
            break;
        }
    }

    /**
     * Fixed three entries: the auto label followed by the start and infinity icons.
     */
    private void initMFMark() {

        mMfBitmaps.clear();
        Resources r = getResources();
        mMfBitmaps.add(0, r.getString(R.string.pro_side_bar_auto));
        mMfBitmaps.add(1, BitmapFactory.decodeResource(
                r, R.drawable.ic_pro_big_wheel_mf_mark_start));
        mMfBitmaps.add(2, BitmapFactory.decodeResource(
                r, R.drawable.ic_pro_big_wheel_mf_mark_infinity));
    }

    /**
     * Turns the compensation range from raw units into whole EV labels. Example: range -12..12
     * with step 1/6 gives lower -2 and upper 2, so the labels are -2, -1, 0, 1 and 2.
     */
    private void initExpMark() {
        mExpStrings.clear();

        Range<Integer> range = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        float step = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        int lower = Math.round(range.getLower() * step);
        int upper = Math.round(range.getUpper() * step);

        for (int i = 0; i <= upper - lower; i++) {
            mExpStrings.add(i, Integer.toString(lower + i));
        }
    }

    /**
     * Builds the auto label, plus the label of the last allowed exposure time when more than one
     * is allowed.
     */
    private void initShutterMark() {
        mShutterStrings.clear();
        String cameraId = SettingsManager.getCurrentCameraId();
        Setting shutterSet = SettingsManager.get(SettingsManager.EXPOSURE_TIME);

        Resources r = getResources();
        mShutterStrings.add(0, r.getString(R.string.pro_side_bar_auto));
        List<Integer> shutterIntSettings = shutterSet.getAllowedSupportedStrings(cameraId);
        // The list holds string resource ids, resolved by getString.
        if (shutterIntSettings.size() > 1) {
            mShutterStrings.add(1, r.getString(shutterIntSettings.get(shutterIntSettings.size()-1)));
        }
    }

    /**
     * Resolves each allowed ISO string resource id into a label, in order.
     */
    private void initISOMark() {
        mISOStrings.clear();
        String cameraId = SettingsManager.getCurrentCameraId();
        Setting isoSet = SettingsManager.get(SettingsManager.ISO);
        List<Integer> iso = isoSet.getAllowedSupportedStrings(cameraId);

        for (int i = 0; i < iso.size(); i++) {
            Resources r = getResources();
            String isoString = r.getString(iso.get(i));
            mISOStrings.add(i, isoString);
        }
    }

    /**
     * For each allowed value, the media resource id is resolved as a string for index 0 and
     * decoded as a bitmap for the others. This matches the casts in drawWhiteBalanceMark.
     */
    private void initWhiteBalanceMark() {
        mWhiteBalanceBitmaps.clear();
        String cameraId = SettingsManager.getCurrentCameraId();
        Setting whiteSet = SettingsManager.get(SettingsManager.WHITE_BALANCE);
        List<Object> wb = whiteSet.getAllowedSupportedValues(cameraId);
        for (int i = 0; i < wb.size(); i++) {
            int resID = whiteSet.getSetMediaForValue(wb.get(i)).mDrawable;
            if (i == 0) {
                Resources r = getResources();
                mWhiteBalanceBitmaps.add(i, r.getString(resID));
            } else {
                mWhiteBalanceBitmaps.add(i, BitmapFactory.decodeResource(getResources(), resID));
            }
        }
    }


    /**
     * The float passed to each callback is the slider rotation in degrees; only UP reports a
     * snapped angle.
     */
    public interface OnBigWheelBarChangeListener {
        public void onBigWheelBarChanged(View v, float state);
        public void onBigWheelTouchUp(View v, float state);
        public void onBigWheelBarChanging(View v, float state);
        public void onBigWheelTouchDown(View v);
    }

    private OnBigWheelBarChangeListener mOnBigWheelBarChangeListener = null;
    /**
     * Holds one listener; a new call replaces the old one, and null turns the callbacks off.
     */
    public void setOnBigWheelBarChangeListener(OnBigWheelBarChangeListener l) {
        this.mOnBigWheelBarChangeListener = l;
    }

    /**
     * Empties the ISO labels so onDraw rebuilds them on the next draw.
     */
    public void clearISOMark() {
        if (mISOStrings != null) {
            mISOStrings.clear();
        }
    }

    /**
     * Empties the shutter labels so onDraw rebuilds them on the next draw.
     */
    public void clearShutterMark() {
        if (mShutterStrings != null) {
            mShutterStrings.clear();
        }
    }
}
