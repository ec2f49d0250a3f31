/*
 * Draws a slider anchored to one screen edge, with its value popup, end icon and optional label. A
 * Builder collects dp sizes, colours, icons and callbacks, and the private constructor turns them
 * into child textures in pixels. loadTexture loads those children and calls updatePositions, which
 * also runs on every display rotation; it sets this texture's rotation, places each child and
 * sizes the touch band. Drags add up fractional steps that setValue turns into a clamped integer,
 * which redraws the bar, picks the icon and resets the popup and label text. Touch start, end and
 * drag steps are passed to the optional callbacks.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.Rect;
import android.icu.text.NumberFormat;
import android.util.Range;
import android.util.SizeF;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.SettingTopBar;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * Has no geometry of its own to draw; onDraw draws the child textures with this texture's model
 * matrix applied, so they move and rotate together.
 */
public class EdgeSliderTexture extends Texture {
    /**
     * With ABSOLUTE the icon follows the sign of the value (positive, negative or off); with DELTA
     * it follows the direction of the last change.
     */
    public static final int BEHAVIOR_ABSOLUTE = 0;
    public static final int BEHAVIOR_DELTA = 1;

    /**
     * touchDown and touchUp get the value when the touch starts and ends; dragUpdate is called on
     * each drag event that moves the step accumulator, even if the integer value stays the same.
     */
    public interface SliderCallback {
        void dragUpdate(int value);
        default void touchDown(int value) {}
        default void touchUp(int value) {}
    }

    /**
     * Receives the single taps and long presses that land on the slider's touch band.
     */
    public interface CustomTouchCallback {
        void onSingleTap(PointF touch, long pressTime, long screenTime);
        void onLongPress(boolean autoFocused, PointF touch, long pressTime, long screenTime);
    }

    /**
     * Builds the text for the popup and label; the default uses the current locale's number
     * format, so 1000 may show as "1,000".
     */
    public static class ValueStringFormatter {
        public String formatValue(int value) {
            return NumberFormat.getNumberInstance().format(value);
        }
    }

    /**
     * The sizes are in dp and are multiplied by the surface density before use; for example, a
     * spacing of 20 at density 3 becomes 60 px.
     */
    private static final float DEFAULT_SLIDER_WIDTH = 4;
    private static final float DEFAULT_SLIDER_HEIGHT = 200;
    private static final float DEFAULT_TOUCH_THICKNESS = 72;
    private static final float DEFAULT_SLIDER_SPACING = 20;
    private static final float DEFAULT_ICON_SPACING = 12;
    private static final float DEFAULT_VALUE_POPUP_SPACING = 7;
    private static final float DEFAULT_VALUE_POPUP_TEXT_SIZE = 11;
    private static final float DEFAULT_LABEL_TEXT_SIZE = 34;
    private static final Range<Integer> DEFAULT_VALUE_RANGE = new Range<>(0, 100);
    private static final SizeF DEFAULT_VALUE_POPUP_SIZE = new SizeF(42, 16);

    /**
     * Applied, scaled by density, only when the icon is set up as clickable.
     */
    private static final float ICON_TOUCH_SLOP = 4;

    /**
     * A horizontal slider is a vertical one turned an extra 270 degrees; the icon and popup are
     * turned back by 90 so their content stays upright.
     */
    private static final int HORIZONTAL_TEXTURE_ANGLE_COMPENSATION = 270;
    private static final int HORIZONTAL_ICON_ANGLE_COMPENSATION = 90;
    private static final int MAX_ANGLE = 360;

    /**
     * These are read from the app resources when the class first loads, so the CameraApp instance
     * has to exist by then.
     */
    private static final int DEFAULT_BG_COLOR = CameraApp.getInstance().getColor(R.color.slider_background);
    private static final int DEFAULT_INNER_BG_COLOR = CameraApp.getInstance().getColor(R.color.white_slider_inner_bg);
    private static final int DEFAULT_FILL_COLOR = CameraApp.getInstance().getColor(R.color.white_slider_fill);

    /**
     * The value is a sign, -1 for LEFT and TOP and +1 for RIGHT and BOTTOM, used to multiply
     * offsets toward or away from the edge; LEFT and RIGHT give vertical sliders.
     */
    public enum Alignment {
        LEFT(-1, true),
        RIGHT(1, true),
        TOP(-1, false),
        BOTTOM(1, false),
        ;

        private int mValue;
        private boolean mIsVertical;

        Alignment(int value, boolean vertical) {
            mValue = value;
            mIsVertical = vertical;
        }

        int getValue() {
            return mValue;
        }

        boolean isVertical() {
            return mIsVertical;
        }

        boolean isHorizontal() {
            return !mIsVertical;
        }
    }

    /**
     * Marks ints meant to hold BEHAVIOR_ABSOLUTE or BEHAVIOR_DELTA; it does no checking by itself.
     */
    public @interface IconBehavior {}

    public interface OnIconClickListener {
        void onIconClick();
    }

    /**
     * Only icon textures that implement this get the builder's click listener attached.
     */
    public interface ClickableIcon {
        void setOnIconClickListener(OnIconClickListener listener);
    }

    /**
     * The constructor sets every default. The slider's constructor reads the builder once, so
     * later setter calls do not affect a slider that was already built.
     */
    public static class Builder {
        private Alignment alignment;
        private PreviewSize viewSize;
        private Range<Integer> valueRange;
        @IconBehavior
        private int iconBehavior;
        private int sliderBgColor;
        private int sliderInnerBgColor;
        private int sliderFillColor;
        private int iconPositiveRes;
        private int iconNegativeRes;
        private int iconOffRes;
        private boolean inputDisabled;
        private boolean showValuePopup;
        private boolean alwaysOnValuePopup;
        private boolean isClickableIcon;
        private boolean isPopupBubbleVisible;
        private boolean showLabel;
        private float touchThickness;
        private float sliderWidth;
        private float sliderHeight;
        private float sliderSpacing;
        private float iconSpacing;
        private float valuePopupSpacing;
        private float valuePopupTextSize;
        private SizeF valuePopupSize;
        private float labelSize;
        private ValueStringFormatter valueFormatter;
        private SliderCallback sliderCallback;
        private CustomTouchCallback customTouchCallback;
        private Texture customIconTexture;
        private OnIconClickListener iconClickListener;
        private Integer gapValue;

        public Builder(Alignment alignment, PreviewSize size) {
            this.alignment = alignment;
            viewSize = size;

            valueRange = DEFAULT_VALUE_RANGE;
            iconBehavior = EdgeSliderTexture.BEHAVIOR_ABSOLUTE;
            sliderBgColor = DEFAULT_BG_COLOR;
            sliderInnerBgColor = DEFAULT_INNER_BG_COLOR;
            sliderFillColor = DEFAULT_FILL_COLOR;
            // -1 means "no icon"; setValue hides the icon whenever the resource it chooses is -1.
            iconPositiveRes = -1;
            iconNegativeRes = -1;
            iconOffRes = -1;
            inputDisabled = false;
            showValuePopup = false;
            alwaysOnValuePopup = false;
            isClickableIcon = false;
            isPopupBubbleVisible = true;
            showLabel = false;
            touchThickness = DEFAULT_TOUCH_THICKNESS;
            sliderWidth = DEFAULT_SLIDER_WIDTH;
            sliderHeight = DEFAULT_SLIDER_HEIGHT;
            sliderSpacing = DEFAULT_SLIDER_SPACING;
            iconSpacing = DEFAULT_ICON_SPACING;
            valuePopupSpacing = DEFAULT_VALUE_POPUP_SPACING;
            valuePopupTextSize = DEFAULT_VALUE_POPUP_TEXT_SIZE;
            valuePopupSize = DEFAULT_VALUE_POPUP_SIZE;
            labelSize = DEFAULT_LABEL_TEXT_SIZE;
            valueFormatter = new ValueStringFormatter();
            sliderCallback = null;
            customTouchCallback = null;
            customIconTexture = null;
            iconClickListener = null;
            gapValue = null;
        }

        public EdgeSliderTexture build(iTextureManager mgr, iRenderer rend) {
            return new EdgeSliderTexture(mgr, rend, this);
        }

        public void setIconBehavior(@IconBehavior int behavior) {
            iconBehavior = behavior;
        }

        public void setSliderBgColor(int color) {
            sliderBgColor = color;
        }

        public void setSliderInnerBgColor(int color) {
            sliderInnerBgColor = color;
        }

        public void setSliderFillColor(int color) {
            sliderFillColor = color;
        }

        public void setIconPositiveRes(int res) {
            iconPositiveRes = res;
        }

        public void setIconNegativeRes(int res) {
            iconNegativeRes = res;
        }

        public void setIconOffRes(int res) {
            iconOffRes = res;
        }

        public void setInputDisabled(boolean inputDisabled) {
            this.inputDisabled = inputDisabled;
        }

        /**
         * The bubble is shown exactly when the popup is enabled; alwaysShown keeps it visible
         * outside of touches.
         */
        public void setShowValuePopup(boolean showPopup, boolean alwaysShown) {
            showValuePopup = showPopup;
            isPopupBubbleVisible = showPopup;
            alwaysOnValuePopup = alwaysShown;
        }

        /**
         * Works like setShowValuePopup, except the bubble's visibility is the opposite of
         * showPopup; (true, false), for example, shows the popup on touch with no bubble.
         */
        public void setShowCaretOnly(boolean showPopup, boolean alwaysShown) {
            showValuePopup = showPopup;
            isPopupBubbleVisible = !showPopup;
            alwaysOnValuePopup = alwaysShown;
        }

        public void setShowLabel(boolean isVisible) {
            showLabel = isVisible;
        }

        public void setTouchThickness(float thickness) {
            this.touchThickness = thickness;
        }

        /**
         * For horizontal alignments the value goes into the other dimension, because the bar is
         * always built vertical and then rotated in updatePositions.
         */
        public void setSliderWidth(float width) {
            if (alignment.isVertical()) {
                sliderWidth = width;
            } else {
                sliderHeight = width;
            }
        }

        public void setSliderHeight(float height) {
            if (alignment.isVertical()) {
                sliderHeight = height;
            } else {
                sliderWidth = height;
            }
        }

        public void setSliderSpacing(float spacing) {
            sliderSpacing = spacing;
        }

        public void setIconSpacing(float spacing) {
            iconSpacing = spacing;
        }

        public void setValuePopupSpacing(float spacing) {
            valuePopupSpacing = spacing;
        }

        public void setValuePopupTextSize(float size) {
            valuePopupTextSize = size;
        }

        /**
         * A null argument is ignored and keeps the current size.
         */
        public void setValuePopupSize(SizeF size) {
            if (size == null) {
                return;
            }
            valuePopupSize = size;
        }

        public void setLabelSize(float size) {
            labelSize = size;
        }

        /**
         * A null argument is ignored, so a formatter is always present.
         */
        public void setValueFormatter(ValueStringFormatter formatter) {
            if (formatter == null) {
                return;
            }
            valueFormatter = formatter;
        }

        public void setSliderCallback(SliderCallback sliderCallback) {
            this.sliderCallback = sliderCallback;
        }

        public void setCustomTouchCallback(CustomTouchCallback callback) {
            customTouchCallback = callback;
        }

        public void setValueRange(Range<Integer> valueRange) {
            this.valueRange = valueRange;
        }

        public void setCustomIconTexture(Texture texture) {
            customIconTexture = texture;
        }

        public void setClickableIcon(boolean isClickable, OnIconClickListener listener) {
            isClickableIcon = isClickable;
            iconClickListener = listener;
        }

        /**
         * Stored as a nullable Integer so that "no gap" can be told apart from a gap at 0.
         */
        public void setGapValue(int value) {
            gapValue = value;
        }
    }

    /**
     * An icon from a drawable resource that calls its listener on a single tap, but only while it
     * is visible.
     */
    private static class ClickableIconResTexture extends ResourceTexture implements ClickableIcon {
        private OnIconClickListener mListener;

        /**
         * The single-argument constructor is not called anywhere in this file.
         */
        public ClickableIconResTexture(iRenderer renderer, int resId) {
            super(renderer, resId);
        }

        public ClickableIconResTexture(iRenderer renderer) {
            super(renderer);
        }

        @Override
        public void setOnIconClickListener(OnIconClickListener listener) {
            mListener = listener;
        }

        @Override
        protected void onSingleTap(PointF touch, long pressTime, long screenTime) {
            super.onSingleTap(touch, pressTime, screenTime);
            if (isVisible() && (mListener != null)) {
                mListener.onIconClick();
            }
        }
    }

    /**
     * The order of steps matters. The range is set before any child exists, and setInputDisabled
     * runs while mActive is false, so neither one reaches setValue or onTouchUp, which both use
     * the children. mCurrentValue starts at 0, and the bar is not filled until setValue is first
     * called.
     */
    private EdgeSliderTexture(iTextureManager tManager, iRenderer renderer, Builder builder) {
        super(renderer);

        mTextureManager = tManager;
        mDensity = renderer.getSurfaceDensity();
        mTouchAcc = 0;

        mActive = false;
        mViewSize = builder.viewSize;
        mAlignment = builder.alignment;

        // Called with forced false, so only the range and level count are set; setValue would use
        // textures that are still null at this point.
        setValueRange(builder.valueRange);

        mIconBehavior = builder.iconBehavior;
        mIconPositiveRes = builder.iconPositiveRes;
        mIconNegativeRes = builder.iconNegativeRes;
        mIconOffRes = builder.iconOffRes;

        mTouchThickness = builder.touchThickness;
        mSliderSpacing = builder.sliderSpacing;
        mIconSpacing = builder.iconSpacing;
        mValuePopupSpacing = builder.valuePopupSpacing;

        setInputDisabled(builder.inputDisabled);
        mShowValuePopup = builder.showValuePopup;
        mAlwaysOnValuePopup = builder.alwaysOnValuePopup;

        mValueFormatter = builder.valueFormatter;
        mSliderCallback = builder.sliderCallback;
        mCustomTouchCallback = builder.customTouchCallback;

        // Construct slider value popup
        mValuePopupTexture = new TextPopupTexture(mRenderer, builder.sliderFillColor,
                builder.valuePopupTextSize);
        mValuePopupTexture.setBubbleVisible(builder.isPopupBubbleVisible);
        // Converts the popup size from dp to pixels; the default 42x16 at density 2 gives 84x32.
        int width = (int) (mDensity * builder.valuePopupSize.getWidth());
        int height = (int) (mDensity * builder.valuePopupSize.getHeight());
        mValuePopupTexture.setViewSize(new PreviewSize(width, height));

        // The popup arrow points toward the same edge the slider is aligned to.
        SimplePopupTexture.ArrowDirection direction = SimplePopupTexture.ArrowDirection.NONE;
        switch (mAlignment) {
            case LEFT: {
                direction = SimplePopupTexture.ArrowDirection.LEFT;
                break;
            }
            case RIGHT: {
                direction = SimplePopupTexture.ArrowDirection.RIGHT;
                break;
            }
            case TOP: {
                direction = SimplePopupTexture.ArrowDirection.TOP;
                break;
            }
            case BOTTOM: {
                direction = SimplePopupTexture.ArrowDirection.BOTTOM;
                break;
            }
        }
        mValuePopupTexture.setArrowDirection(direction, 0);
        // Before any touch, the popup is visible only when it is set to always show.
        mValuePopupTexture.setVisibility(mAlwaysOnValuePopup);

        // Construct slider icon
        mIsClickableIcon = builder.isClickableIcon;
        // With no custom icon, a resource icon starts with no resource (-1); setValue picks the
        // real one.
        if (builder.customIconTexture == null) {
            mUsesResIconTexture = true;
            mIconTexture = new ClickableIconResTexture(mRenderer, -1);
        } else {
            mUsesResIconTexture = false;
            mIconTexture = builder.customIconTexture;
        }

        // A custom icon that does not implement ClickableIcon stays non-clickable even if a
        // clickable icon was asked for.
        if (mIsClickableIcon && (mIconTexture instanceof ClickableIcon)) {
            mIconTexture.setClickable(true);
            mIconTexture.setTouchSlop(mDensity * ICON_TOUCH_SLOP);
            ((ClickableIcon) mIconTexture).setOnIconClickListener(builder.iconClickListener);
        } else {
            mIconTexture.setClickable(false);
        }

        // Construct slider bar
        mSliderTexture = new BasicSliderTexture(mRenderer, 0,
                builder.sliderHeight * mDensity, builder.sliderWidth * mDensity,
                builder.sliderBgColor, builder.sliderInnerBgColor, builder.sliderFillColor,
                mValueRange.getLower() < 0);

        // Applied only after the bar exists, because setGapValue returns early while
        // mSliderTexture is null.
        if (builder.gapValue != null) {
            setGapValue(builder.gapValue);
        }

        // Construct label texture
        mShowLabel = builder.showLabel;
        if (mShowLabel) {
            // Starts with empty text; setValue fills it with the formatted value.
            mLabelTexture = new TextTexture(mRenderer, "", builder.labelSize, -1, 0);
            mLabelTexture.setTypeface(TextTexture.SANS_SERIF);
            mLabelTexture.setOutline(mDensity, LayoutManager.OUTLINE_COLOR);
        }
    }

    /**
     * Input is enabled once the children are loaded, and updatePositions runs last because the
     * translations it sets read the children's sizes.
     */
    @Override
    public void loadTexture() {
        setPreTranslation(0, 0, 0);
        mSliderTexture.loadTexture();
        mIconTexture.loadTexture();
        mValuePopupTexture.loadTexture();

        if (mShowLabel && (mLabelTexture != null)) {
            mLabelTexture.loadTexture();
            // The label stays hidden until a touch starts.
            mLabelTexture.setVisibility(false);
        }

        setDraggable(true);
        setClickable(true);
        setLongClickable(true);
        updatePositions();
    }

    @Override
    public void unloadTexture() {
        mSliderTexture.unloadTexture();
        mIconTexture.unloadTexture();
        mValuePopupTexture.unloadTexture();

        if (mShowLabel && (mLabelTexture != null)) {
            mLabelTexture.unloadTexture();
        }
    }

    @Override
    public void onPreDraw(float[] vMatrix, float[] pMatrix) {
        mSliderTexture.onPreDraw(vMatrix, pMatrix);
        mIconTexture.onPreDraw(vMatrix, pMatrix);
        mValuePopupTexture.onPreDraw(vMatrix, pMatrix);

        if (mShowLabel && (mLabelTexture != null)) {
            mLabelTexture.onPreDraw(vMatrix, pMatrix);
        }
    }

    /**
     * Draws bar, icon, popup, then label, so each later child is drawn over the earlier ones.
     */
    @Override
    protected void onDraw(float[] vMatrix, float[] pMatrix) {
        multiplyMatrix(mMvpMatrix, mMMatrix, vMatrix);

        mSliderTexture.draw(mMvpMatrix, pMatrix);
        mIconTexture.draw(mMvpMatrix, pMatrix);
        mValuePopupTexture.draw(mMvpMatrix, pMatrix);

        if (mShowLabel && (mLabelTexture != null)) {
            mLabelTexture.draw(mMvpMatrix, pMatrix);
        }
    }

    /**
     * The band's thickness is the touch thickness in pixels, for example 72 dp at density 3 gives
     * 216 px. Its length is the band between the top bar's bottom and the modes slider's top: the
     * rect's height at 0 or 180 degrees, otherwise its width, which is the full view width.
     */
    private void updateTouchArea(int angle) {
        RectWrapper rect = new RectWrapper(-mViewSize.width / 2.0f,
                SettingTopBar.getBottomYPosition(mRenderer, mViewSize),
                mViewSize.width / 2.0f,
                ModesSliderTexture.getTopYPosition(mDensity, mViewSize.height));

        mTouchArea.x = mTouchThickness * mDensity;
        if ((angle == 0) || (angle == 180)) {
            mTouchArea.y = rect.height();
        } else {
            mTouchArea.y = rect.width();
        }
    }

    /**
     * At 0 and 180 degrees the slider is centred on the usable band vertically and placed at x =
     * ±(width/2 - spacing); for example, width 1080 with a 60 px spacing gives ±480, and 180 flips
     * the sign. At 90 and 270 it is placed along y instead.
     */
    public void updateTranslations(int angle) {
        float yPosition = (ModesSliderTexture.getTopYPosition(mDensity, mViewSize.height) +
                SettingTopBar.getBottomYPosition(mRenderer, mViewSize)) / 2.0f;

        float sliderSpacing = mSliderSpacing * mDensity;
        int alignmentVal = mAlignment.getValue();

        // A copy, so the app's preview rect is never changed here.
        Rect previewRect = new Rect(CameraApp.getInstance().getPreviewRect());

        if ((angle == 90) || (angle == 270)) {
            float xLinearCorrection = 0;

            // The positive edge at 90 degrees and the negative edge at 270 both sit at the top of
            // the screen.
            if (((alignmentVal > 0) && (angle == 90))
                    || ((alignmentVal < 0) && (angle == 270)))
            {
                // Turns the preview's top edge from screen pixels into centred y-up coordinates,
                // takes the lower of that and the top bar's bottom so the slider stays within
                // both, then moves inward by the spacing.
                xLinearCorrection = Math.min(
                        SettingTopBar.getBottomYPosition(mRenderer, mViewSize),
                        mViewSize.height / 2.0f - previewRect.top) - sliderSpacing;
            } else {
                // Same at the bottom: the higher of the modes slider's top and the preview's
                // bottom edge, plus the spacing.
                xLinearCorrection = Math.max(
                        ModesSliderTexture.getTopYPosition(mDensity, mViewSize.height),
                        mViewSize.height / 2.0f - previewRect.bottom) + sliderSpacing;
            }

            setPostTranslation(0.0f, xLinearCorrection, 0.0f);
        } else {
            int angleFactor = (angle == 0) ? 1 : -1;
            float xPosition = angleFactor * alignmentVal * (mViewSize.width / 2.0f - sliderSpacing);
            setPostTranslation(xPosition, yPosition, 0.0f);
        }

        updateIconTranslation();
        updateValuePopupTranslation();

        if ((mShowLabel) && (mLabelTexture != null)) {
            updateLabelTranslation();
        }
    }

    /**
     * Places the icon just past the end of the bar: half the icon, plus half the bar length, plus
     * the spacing. For example, 48 + 400/2 at density 2 with 12 dp spacing gives 24 + 200 + 24 =
     * 248. Horizontal sliders use the other end.
     */
    private void updateIconTranslation() {
        float iconYOffset = mIconTexture.getScaledHeight() / 2.0f
                + mSliderTexture.getScaledSize().y / 2.0f + mIconSpacing * mDensity;
        iconYOffset = mAlignment.isHorizontal() ? -1.0f * iconYOffset : iconYOffset;
        mIconTexture.setPostTranslation(0, mSliderTexture.getPostTranslation().y + iconYOffset, 0);
    }

    /**
     * Moves the popup sideways from the bar, away from the screen edge, by half the bar thickness,
     * the spacing and half the popup. Along the bar it is lined up with the fill tip. Half the
     * width is used for vertical sliders and half the height for horizontal ones, because those
     * are turned 90 degrees.
     */
    private void updateValuePopupTranslation() {
        float sliderXOffset = mSliderTexture.getScaledSize().x;
        float valueOffset = (mAlignment.isVertical()) ? (mValuePopupTexture.getWidth() / 2.0f)
                : (mValuePopupTexture.getHeight() / 2.0f);

        int alignmentVal = mAlignment.getValue();
        mValuePopupTexture.setPostTranslation(mSliderTexture.getPostTranslation().x
                        - alignmentVal * (mValuePopupSpacing * mDensity + valueOffset + sliderXOffset / 2.0f),
                mSliderTexture.getPostTranslation().y + mSliderTexture.getRelativeTipPosition().y,
                0);
    }

    /**
     * Puts the label on the side opposite the alignment, at the same distance from the centre as
     * this texture's own offset. At 90 and 270 degrees that offset is taken from y, after removing
     * the renderer's offset for screens that are not wide.
     */
    private void updateLabelTranslation() {
        Vector3F translation = getPostTranslation();
        float xPosition;
        if ((mTextureOrientation == 0) || (mTextureOrientation == 180)) {
            xPosition = translation.x;
        } else {
            xPosition = translation.y
                    - mRenderer.getYOffsetIfNotWideScreen();
        }
        int alignmentVal = mAlignment.getValue();
        mLabelTexture.setPostTranslation(-alignmentVal * Math.abs(xPosition), 0, 0);
    }

    /**
     * Reports a non-zero value, not whether a touch is in progress (that is mActive).
     */
    public boolean isActive() {
        return (mCurrentValue != 0);
    }

    /**
     * Clamps into the range; 120 in 0..100 becomes 100. The bar takes the raw value in segment
     * mode and a fraction otherwise. The value is then used to choose the icon and to refresh the
     * label and popup, whose size is recomputed for the new text before it is moved.
     */
    public void setValue(int value) {
        int previousValue = mCurrentValue;
        mCurrentValue = mValueRange.clamp(value);
        mSliderTexture.updateBar((mSliderTexture.isSegments())
                ? mCurrentValue : convertValueToPercentage(mCurrentValue));

        boolean iconVisibility = true;

        if (mUsesResIconTexture) {
            ResourceTexture iconTexture = (ResourceTexture) mIconTexture;
            int resource = iconTexture.getResource();

            if (mIconBehavior == BEHAVIOR_DELTA) {
                // In DELTA mode the icon changes only during a touch or when the popup is always
                // shown. From 5 to 7 it picks the positive icon; with no change it keeps its
                // current resource.
                if (mActive || mAlwaysOnValuePopup) {
                    if ((mCurrentValue - previousValue) > 0) {
                        resource = mIconPositiveRes;
                    } else if ((mCurrentValue - previousValue) < 0) {
                        resource = mIconNegativeRes;
                    }
                }
            } else {
                // In ABSOLUTE mode, -3 picks the negative icon and 0 picks the off icon.
                if (mCurrentValue > 0) {
                    resource = mIconPositiveRes;
                } else if (mCurrentValue < 0) {
                    resource = mIconNegativeRes;
                } else {
                    resource = mIconOffRes;
                }
            }

            iconTexture.setResource(resource);
            // A result of -1 means no icon for this case, so the icon is hidden.
            iconVisibility = (resource != -1);
        }

        mIconTexture.setVisibility(iconVisibility);
        updateIconTranslation();

        String displayValue = mValueFormatter.formatValue(mCurrentValue);

        if (mShowLabel && (mLabelTexture != null)) {
            mLabelTexture.setText(displayValue);
        }

        mValuePopupTexture.setContent(displayValue);
        mValuePopupTexture.adjustHeight();
        mValuePopupTexture.adjustWidth();
        updateValuePopupTranslation();
    }

    public int getValue() {
        return mCurrentValue;
    }

    /**
     * The level count is the number of integer steps, including both ends; -3..3 gives 7. onDrag
     * uses it to turn pixels into steps. The bar's negative mode is updated only once the bar
     * exists.
     */
    private void setValues(Range<Integer> valueRange, int currentValue, boolean forced) {
        mValueRange = valueRange;
        mLevelCount = mValueRange.getUpper() - mValueRange.getLower() + 1;

        if (mSliderTexture != null) {
            mSliderTexture.setHasNegatives(mValueRange.getLower() < 0);
        }

        if (forced) {
            setValue(currentValue);
        }
    }

    public void setValues(int min, int max, int currentValue) {
        setValues(new Range<>(min, max), currentValue, true);
    }

    /**
     * Keeps the current value, which setValue clamps into the new range.
     */
    public void setValueRange(int min, int max) {
        setValues(min, max, mCurrentValue);
    }

    private void setValueRange(Range<Integer> valueRange) {
        setValues(valueRange, 0, false);
    }

    /**
     * The arguments are in dp and are scaled to pixels.
     */
    public void setSegments(float height, float width, float pointWidth) {
        if (mSliderTexture != null) {
            mSliderTexture.setSegments(height * mDensity, width * mDensity, pointWidth * mDensity);
        }
    }

    /**
     * Only mValueRange changes here; mLevelCount and the bar's negative flag keep the values from
     * the last setValues call.
     */
    public void setSegmentRange(int min, int activeMin, int activeMax, int max) {
        mValueRange = new Range<>(min, max);
        if (mSliderTexture != null) {
            mSliderTexture.setSegmentPoints(min, activeMin, activeMax, max);
        }
    }

    public void clearSegments() {
        if (mSliderTexture != null) {
            mSliderTexture.clearSegments();
        }
    }

    /**
     * Converts using the current range, so set the range first. A value outside the range removes
     * the gap.
     */
    public void setGapValue(int value) {
        if (mSliderTexture == null) {
            return;
        }

        if (!mValueRange.contains(value)) {
            mSliderTexture.clearGapPercent();
            return;
        }

        mSliderTexture.setGapPercent(convertValueToPercentage(value));
    }

    /**
     * With a lower bound of 0 or more, the result is the offset from the lower bound over the
     * span: 15 in 10..20 gives 0.5. With negatives, it is the signed value over the upper bound:
     * -25 in -50..50 gives -0.25.
     */
    private float convertValueToPercentage(int value) {
        float startValue = 0;
        float range = 0;
        if (mValueRange.getLower() < 0) {
            startValue = 1.0f * value;
            range = mValueRange.getUpper();
        } else {
            startValue = 1.0f * (value - mValueRange.getLower());
            range = mValueRange.getUpper() - mValueRange.getLower();
        }

        return startValue / range;
    }

    public Texture getIconTexture() { return mIconTexture; }

    /**
     * Width and height report the touch band instead of the drawn size, so anything sizing this
     * texture gets the band.
     */
    @Override
    public float getScaledWidth() {
        return mTouchArea.x;
    }

    @Override
    public float getScaledHeight() {
        return mTouchArea.y;
    }

    /**
     * Moves the base rect along the axis of the current orientation by alignment × (spacing - half
     * the thickness). With 60 px spacing and a 216 px band on a RIGHT slider, that is -48 px. A
     * band centred on a bar placed at width/2 - 60 would then end exactly at the right screen
     * edge.
     */
    @Override
    public synchronized RectWrapper getRect() {
        RectWrapper rectAdjusted = super.getRect();
        float xTransformation = mAlignment.getValue()
                * (mSliderSpacing * mDensity - mTouchArea.x / 2.0f) ;

        switch (mTextureOrientation) {
            case 0:
                rectAdjusted.offset(xTransformation, 0);
                break;

            case 90:
                rectAdjusted.offset(0, xTransformation);
                break;

            case 180:
                rectAdjusted.offset(-xTransformation, 0);
                break;

            case 270:
                rectAdjusted.offset(0, -xTransformation);
                break;
            default:
                rectAdjusted.offset(xTransformation, 0);
                break;
        }

        return rectAdjusted;
    }

    /**
     * Marks the slider active and clears leftover drag steps before showing the popup and label.
     * setValue is called again so the icon and popup reflect the active state before the callback
     * runs.
     */
    @Override
    protected void onTouchDown(PointF touch, long screenTime) {
        mActive = true;
        mTouchAcc = 0;

        if (!mValuePopupTexture.isVisible() && mShowValuePopup) {
            mValuePopupTexture.setVisibility(true);
        }

        if (mShowLabel && (mLabelTexture != null) && !mLabelTexture.isVisible()) {
            mLabelTexture.setVisibility(true);
        }

        setValue(mCurrentValue);

        if (mSliderCallback != null) {
            mSliderCallback.touchDown(mCurrentValue);
        }
    }

    /**
     * Also reached from cancelTouch with a null point and zero times, which is fine because the
     * arguments are never read.
     */
    @Override
    protected void onTouchUp(PointF touch, long pressTime, long screenTime) {
        mActive = false;

        if (mValuePopupTexture.isVisible() && !mAlwaysOnValuePopup) {
            mValuePopupTexture.setVisibility(false);
        }

        if (mShowLabel && (mLabelTexture != null) && mLabelTexture.isVisible()) {
            mLabelTexture.setVisibility(false);
        }

        setValue(mCurrentValue);

        if (mSliderCallback != null) {
            mSliderCallback.touchUp(mCurrentValue);
        }
    }

    /**
     * Takes the component of previousTouch along the bar and scales it to steps as levels per bar
     * pixel. With 101 levels, a 404 px bar and 4 px, the accumulator drops by 1.0. The whole part
     * goes into the value and the signed remainder is kept for the next event.
     */
    @Override
    protected void onDrag(boolean inside, PointF currentTouch, PointF previousTouch,
            Vector3F touchDelta, long pressTime, long screenTime, boolean fromFling)
    {
        if ((previousTouch == null) || (currentTouch == null)) {
            return;
        }

        float touchDiff = calculateTouchDelta(previousTouch);
        mTouchAcc -= touchDiff * mLevelCount / mSliderTexture.getLayoutSize().y;

        if (Math.abs(mTouchAcc) > 0) {
            float temp = mCurrentValue + mTouchAcc;

            // Rounds toward the current value so only whole steps are applied. From 10 with +2.7
            // it sets 12 and keeps 0.7; with -1.3 it sets ceil(8.7) = 9 and keeps -0.3.
            setValue((int) ((mTouchAcc > 0) ? Math.floor(temp) : Math.ceil(temp)));
            mTouchAcc %= 1;

            if (mSliderCallback != null) {
                mSliderCallback.dragUpdate(mCurrentValue);
            }
        }
    }

    /**
     * Picks the screen axis and sign that run along the bar for each texture orientation, so
     * dragging the same way along the bar gives the same sign in every rotation.
     */
    private float calculateTouchDelta(PointF currentTouch) {
        switch (mTextureOrientation) {
            case 0:
            default:
                return currentTouch.y;
            case 90:
                return -currentTouch.x;
            case 180:
                return -currentTouch.y;
            case 270:
                return currentTouch.x;
        }
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mIconTexture.setAlpha(alpha);
        mSliderTexture.setAlpha(alpha);
        mValuePopupTexture.setAlpha(alpha);
    }

    /**
     * Any rotation recomputes rotation, placement and touch area.
     */
    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        updatePositions();
    }

    /**
     * For horizontal sliders the display angle is shifted by 270 degrees; display 90 gives (90 +
     * 270) % 360 = 0. updateRect runs after mTextureOrientation and mTouchArea, which getRect
     * reads, have been updated.
     */
    private void updatePositions() {
        int displayOrientation = mDisplayOrientation;

        if (mAlignment.isHorizontal()) {
            displayOrientation = (mDisplayOrientation + HORIZONTAL_TEXTURE_ANGLE_COMPENSATION)
                    % MAX_ANGLE;
            mIconTexture.setPostRotation(HORIZONTAL_ICON_ANGLE_COMPENSATION, 0, 0, 1);
            mValuePopupTexture.setPostRotation(HORIZONTAL_ICON_ANGLE_COMPENSATION, 0, 0, 1);
        }

        mTextureOrientation = displayOrientation;

        setPreRotation(mTextureOrientation, 0, 0, 1);
        updateTranslations(mTextureOrientation);
        updateTouchArea(mTextureOrientation);
        updateRect();
    }

    /**
     * Ends any active touch first, so touchUp still fires and the popup hides before input is
     * turned off.
     */
    public void setInputDisabled(boolean disabled) {
        cancelTouch();
        mInputDisabled = disabled;
    }

    /**
     * Builds a touch-up when a touch is in progress, so callbacks and popup state are never left
     * hanging.
     */
    @Override
    public void cancelTouch() {
        if (mActive) {
            onTouchUp(null, 0, 0);
        }

        super.cancelTouch();
    }

    /**
     * While disabled, events are refused without being passed on.
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (mInputDisabled) {
            return false;
        }

        boolean result = false;

        if (mIsClickableIcon) {

            // The icon gets a copy of the event with this texture's transforms undone, so it can
            // hit-test in its own space; the copy is recycled afterwards. Because of the short
            // circuit below, an event the icon consumes never reaches the slider.
            MotionEvent inputEvent = undoMotionEventTransforms(event);
            result = mIconTexture.onUiEvent(inputEvent);
            inputEvent.recycle();
        }

        return (result || super.onUiEvent(event));
    }

    /**
     * Taps and long presses do nothing unless a custom touch callback is set.
     */
    @Override
    protected void onSingleTap(PointF touch, long pressTime, long screenTime) {
        if (mCustomTouchCallback != null) {
            mCustomTouchCallback.onSingleTap(touch, pressTime, screenTime);
        }
    }

    @Override
    protected void onLongPress(boolean autoFocused, PointF touch, long pressTime, long screenTime) {
        if (mCustomTouchCallback != null) {
            mCustomTouchCallback.onLongPress(autoFocused, touch, pressTime, screenTime);
        }
    }

    private iTextureManager mTextureManager;
    /**
     * Pixels per dp, taken from the renderer once at construction.
     */
    private float mDensity;

    /**
     * True from touch down until touch up or cancel; controls the DELTA icon and whether
     * cancelTouch builds a touch-up.
     */
    private boolean mActive;
    private boolean mInputDisabled;
    /**
     * Drag steps not yet applied; its sign follows the drag direction and its magnitude stays
     * below 1 after each drag.
     */
    private float mTouchAcc;
    private int mCurrentValue;
    /**
     * x is the band's thickness and y its length, in pixels.
     */
    private PointF mTouchArea = new PointF();

    private PreviewSize mViewSize;
    private int mLevelCount;
    private Alignment mAlignment;
    /**
     * The display orientation after the horizontal 270-degree shift; it picks the axis used in
     * getRect, calculateTouchDelta and updateLabelTranslation.
     */
    private int mTextureOrientation;

    private Range<Integer> mValueRange;

    @IconBehavior
    private int mIconBehavior;
    private int mIconPositiveRes;
    private int mIconNegativeRes;
    private int mIconOffRes;

    private float mTouchThickness;
    private float mSliderSpacing;
    private float mIconSpacing;
    private float mValuePopupSpacing;
    private boolean mShowValuePopup;
    private boolean mAlwaysOnValuePopup;
    private boolean mIsClickableIcon;
    private boolean mShowLabel;

    private ValueStringFormatter mValueFormatter;
    private SliderCallback mSliderCallback;
    private CustomTouchCallback mCustomTouchCallback;

    private TextPopupTexture mValuePopupTexture;
    private Texture mIconTexture;
    /**
     * True only when the icon is a ClickableIconResTexture, which is what lets setValue cast it to
     * ResourceTexture.
     */
    private boolean mUsesResIconTexture;
    private TextTexture mLabelTexture;
    private BasicSliderTexture mSliderTexture;
}
