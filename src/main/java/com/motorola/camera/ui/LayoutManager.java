package com.motorola.camera.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

/**
 * Calculate different layout size.
 *
 * This class requires 2 parameters to init. {@link #updateSurface(PreviewSize, float)} and {@link #setDisplayDensity(Point, int)}
 * Without these parameters methods for retrieving size might crash.
 *
 * Warning: If you want to add additional sizes,
 * please take a look for devices, which are extended
 * in {@link LayoutValue} and make sure all these devices are working
 * with your changes!
 */
@SuppressWarnings("PMD.SingularField")
public class LayoutManager {
    // =============================================================================================
    // Constants

    public static final String TAG = LayoutManager.class.getSimpleName();

    /** 24 dp size in device density */
    private static final int TOPBAR_MARGIN = 24;

    /** 48 dp size in device density */
    public static final int TOPBAR_HEIGHT = 48;

    /** 32 dp size in device density */
    public static final int TOPBAR18_9_MARGIN = 32;

    /** 48 dp size in device density */
    public static final int MODE_SLIDER_HEIGHT  = 48;

    /** 40 dp size in device density */
    public static final int CAPTURE_LR_MARGIN      = 40;

    /** 72 dp size in device density */
    public static final int CAPTURE_BTN_LARGE_SIZE = 72;

    /** 60 dp size in device density */
    public static final int CAPTURE_BTN_SMALL_SIZE = 60;

    /** 4 dp size in device density */
    public static final int PRO_MODE_GAP_HEIGHT = 4;

    /** 70 dp size in device density */
    public static final int PRO_MODE_HEIGHT = 70; // 70dp

    /**
     * Number of gaps the free pro-mode height is divided into.
     */
    private static final int PRO_MODE_SPACING_SIZE = 3;

    /**
     * Button heights reserved for buttons: 2.6 × 50 dp = 130 dp.
     */
    private static final float PRO_MODE_BUTTON_SIZE = 2.6f;

    public static final float PRO_MODE_BUTTON_HEIGHT = 50.0f;

    /**
     * This is read during class initialization, so CameraApp.getInstance() must already return the
     * app when this class is first used.
     */
    public static final int OUTLINE_COLOR = CameraApp.getInstance().getColor(R.color.primary_shadow);

    // =============================================================================================
    // Parameters

    private static LayoutValue mLayout;
    /**
     * Sizes here are in dp. They stay 0 until updateSurface runs, so px-to-dp divisions give
     * infinity or NaN before that, and the layout is still null.
     */
    private static float mHeightDp = 0;
    private static float mWidthDp = 0;
    public static float mSurfaceDensity = 0;
    private static float mDisplayDensity = 0;
    private static float mPreviewHeightDp = 0;

    // =============================================================================================
    // Layout

    /**
     * DO NOT USE IT WITHOUT USING {@link #updateSurface(PreviewSize, float)} and {@link #setDisplayDensity(Point, int)}!
     *
     * Get current layout struct and calculate sizes by it's field.
     * All size-methods rely on {@link LayoutValue#getSupportedLayout(PreviewSize)}.
     *
     * @return Get {@link LayoutValue} by currently available layout.
     * You should call {@link #updateSurface(PreviewSize, float)} BEFORE.
     */
    public static LayoutValue getLayout() {
        return mLayout;
    }

    /**
     * Should be call if surface size are changed
     *
     * @param previewSize Aspect ratio of preview, which should be shown.
     * @param density Density of the surface. (See {@link DisplayMetrics#density}).
     */
    public static void updateSurface(final PreviewSize previewSize, final float density) {
        // Screen-bound element sizes depend on the surface and are cleared before the new layout
        // is chosen. Example: 1080 px wide at density 3.0 gives a width of 360 dp.
        CameraApp.getInstance().clearScreenBoundElementsSizes();
        mLayout = LayoutValue.getSupportedLayout(previewSize);
        mHeightDp = previewSize.height / density;
        mWidthDp = previewSize.width / density;
        mSurfaceDensity = density;

        // toString reads the derived sizes, so logging waits until all fields are set.
        if(Util.DEBUG) {
            Log.d(TAG, mLayout.toString());
        }
    }

    // Top Bar

    /**
     * Get size of top bar as margin. Might differ from {@link LayoutValue#topMarginDefaultSize}.
     *
     * @return Top bar height in DP
     */
    public static float getTopBarMarginHeight() {
        // 18:9 display without soft TSB uses a fixed top margin
        if (mLayout == LayoutValue.Layout18_9 && !CameraApp.getInstance().hasSoftTSB()) {
            return TOPBAR18_9_MARGIN;
        }

        // Use the top inset when it is larger than the default margin of the layout
        final int insetTop = CameraApp.getInstance().getInsetTop();
        // Insets are in px. The top inset wins only when it exceeds the layout's default margin by
        // more than 1 dp. Example: density 2.75, default 24 dp = 66 px, inset 80 px: 14 > 2.75, so
        // 80 / 2.75 ≈ 29.1 dp.
        if (insetTop > 0 && (insetTop - mLayout.topMarginDefaultSize * mSurfaceDensity) > 1 * mSurfaceDensity) {
            return insetTop / mSurfaceDensity;
        } else {
            return mLayout.topMarginDefaultSize;
        }
    }

    public static float getTopBarY() {
        return getTopBarMarginHeight() + TOPBAR_MARGIN;
    }

    public static float getTopBarAndTopMargin() {
        return getTopBarMarginHeight() + TOPBAR_HEIGHT;
    }

    public static float getPreviewTopMarginSize(final PreviewAlign align) {
        switch (align) {
            case TOP_BAR:
                return getTopBarAndTopMargin();
            case TOP_MARGIN:
                return getTopBarMarginHeight();
            case TOP:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Get offset from top of surface for placing text prompts
     *
     * @return offset from top of surface
     */
    public static float getTextPromptY() {
        final PreviewSize previewSize = new PreviewSize((Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());

        if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.STANDARD)
                && mLayout.uiBottomAlign == UiBottomAlign.MODE_CAPTURE_BAR_16_9) {
            // 4:3 preview with the capture bar layout: shift by half of the mode control height
            final float textTopMargin = (getModeSliderY() - getTopBarY()) / 2;
            // Example: a mode slider at 200 dp and a top bar at 80 dp give 60; with a 64 dp mode
            // control the result is 92.
            final float textBlockCenterY = textTopMargin + getModeControlHeight() / 2;
            return textBlockCenterY;
        } else {
            // Central point for text block between capture bar and control layer
            final float textBlockCenterY = (getModeSliderY() - getTopBarY()) / 2;
            return textBlockCenterY;
        }
    }

    // Pro Mode Bar

    public static float getViewFinderBottomY() {
        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        // previewRect is in px and is converted with the surface density before subtracting.
        return (mHeightDp / 2) - previewRect.bottom / mSurfaceDensity;
    }

    public static float getProModeBarY() {
        float spaceStart;
        // Preview dependent
        if (mPreviewHeightDp >= getHeightTopbarToModeSlider()) {
            spaceStart = (getModeSliderY() + TOPBAR_MARGIN) + PRO_MODE_GAP_HEIGHT;
        } else {
            spaceStart = mHeightDp - (getTopBarY() + TOPBAR_MARGIN) - mPreviewHeightDp;
        }
        // The returned Y is the bar's center, half of the 70 dp bar past the start.
        return spaceStart + PRO_MODE_HEIGHT * .5f;
    }

    public static void setProModeBarOffset(float previewTop) {
        // previewTop is in px.
        mPreviewHeightDp = previewTop / mSurfaceDensity;
    }

    private static float getHeightTopbarToModeSlider() {
        // This is the space left between the top bar stack and the mode slider stack, each with
        // its own 24 dp margin.
        return mHeightDp - (getTopBarY() + TOPBAR_MARGIN) - (getModeSliderY() + TOPBAR_MARGIN);
    }

    private static float getProModeBarHeight() {
        if (mPreviewHeightDp >= getHeightTopbarToModeSlider()) {
            return getHeightTopbarToModeSlider();
        } else {
            return mPreviewHeightDp;
        }
    }

    public static float getProModeBarSpacing() {
        float proBarHeight = getProModeBarHeight();
        // Example: a 400 dp bar gives (200 - 35 - 4 - 130) / 3 ≈ 10.3 dp. Short bars give a
        // negative spacing.
        return (proBarHeight * 0.5f - PRO_MODE_HEIGHT * .5f - PRO_MODE_GAP_HEIGHT -
                            PRO_MODE_BUTTON_SIZE * PRO_MODE_BUTTON_HEIGHT) / PRO_MODE_SPACING_SIZE;
    }

    // ModeBar

    public static float getModeControlHeight() {
        return mLayout.modeControlBarSize;
    }

    public static float getModeControlY() {
        return getModeSliderY() + mLayout.modeControlBarSize * 0.5f + TOPBAR_MARGIN;
    }

    public static float getModeSliderY() {
        // Measured upward from the bottom edge: the bottom inset, the capture bar, then a 24 dp
        // margin.
        return getTsbMarginHeight() + getCaptureBarHeight() + TOPBAR_MARGIN;
    }

    // CaptureBar

    public static float getCaptureBarY() {
        if (CameraApp.getInstance().hasSoftTSB()) {
            // With a soft TSB the bar is centered above the inset; otherwise it is centered across
            // inset and bar together.
            return getTsbMarginHeight() + getCaptureBarHeight() / 2;
        } else {
            return (getTsbMarginHeight() + getCaptureBarHeight()) / 2;
        }
    }

    public static float getCaptureBarHeight() {
        final float previewHeight169 = 16 * mWidthDp / 9;
        final float previewHeight43 = 4 * mWidthDp / 3;

        // Capture bar place between bottom of preview and top of control part
        // We should consider all align/margins with different ratio
        // Calculate capture bar height as anti size-relation from whole screen:
        // Whole screen = previewSize + ModeSlider + TSB;
        switch (mLayout.uiBottomAlign) {
            // Example for a 360 × 780 dp surface on Layout195_9 with a 48 dp bottom inset and no
            // larger top inset: 780 - (44 + 48) - 480 - 48 - 48 = 112 dp. The result can be
            // negative when the parts do not fit, and ZERO gives 0.
            case MODE_SLIDER_4_3:
                return mHeightDp - getPreviewTopMarginSize(mLayout.preview43Align) - previewHeight43 - getTsbMarginHeight() - MODE_SLIDER_HEIGHT;
            case MODE_SLIDER_16_9:
                return mHeightDp - getPreviewTopMarginSize(mLayout.preview169Align) - previewHeight169 - getTsbMarginHeight() - MODE_SLIDER_HEIGHT;
            case MODE_CAPTURE_BAR_16_9: {
                return mHeightDp - getPreviewTopMarginSize(mLayout.preview169Align) - previewHeight169 - getTsbMarginHeight();
            }
        }
        return 0;
    }

    public static float getCaptureBtnHeight() {
        // On 16:9 display we use the small capture button
        if (mLayout == LayoutValue.Layout16_9) {
            return CAPTURE_BTN_SMALL_SIZE;
        } else {
            return CAPTURE_BTN_LARGE_SIZE;
        }
    }

    public static float getCameraZoomX() {
        // Example: a 360 dp width with the 72 dp button gives (360 - 272) / 4 + 80 = 102 dp.
        return (mWidthDp - (getCaptureBtnHeight() + CAPTURE_LR_MARGIN * 3 + CAPTURE_LR_MARGIN * 2)) / 4 + CAPTURE_LR_MARGIN * 2;
    }

    public static float getCameraSwitchX() {
        return CAPTURE_LR_MARGIN;
    }

    public static float getLensSwitchX() {
        return getCameraZoomX();
    }

    public static float getThumbnailSwitchX() {
        return getCameraSwitchX();
    }

    // TSB

    public static float getTsbMarginHeight() {
        // On the CLI display there is no bottom margin
        if (SettingsHelper.isCurrentDisplayCli()) {
            return 0;
        } else {
            return CameraApp.getInstance().getInsetBottomSize()/ mSurfaceDensity;
        }
    }

    // Density
    /**
     * Get density of currently initialized surface.
     * Scaling: 2 sizes with same size in px will have same size in device density.
     *
     * @return Density of currently set surface.
     */
    public static float getDensity() {
        return mSurfaceDensity;
    }

    /**
     * Get density of current display, not device.
     * Scaling: 2 sizes with same size in px will have same size in got density.
     *
     * @return Density of referred display.
     */
    public static float getDisplayDensity() {
        return mDisplayDensity;
    }

    public static void setDisplayDensity(Point smallestSize, int density) {
        // Independent of the surface density; the scale comes from the density value and the
        // smallest display width.
        mDisplayDensity = ResourceTexture.DPI.getDpi(density, smallestSize.x).mScale;
    }

    /**
     * Compare given layout with layout which has already been set.
     *
     * @param layout Layout to compare with the current layout.
     *
     * @return True if the aspect ratio of the current layout is not smaller than the one of {@code layout}.
     */
    public static boolean lessLayout(final LayoutValue layout) {
        // In case of rounding add little epsilon value
        return mLayout.getTrueAspectRatio() + 1e-3f > layout.getTrueAspectRatio();
    }

    public static boolean isPreviewCrop() {
        // Only layouts with a crop size (Layout18_9 and Layout189_9) crop, and only while the
        // one-nav-bar mode is off.
        if (LayoutManager.getLayout().previewCropSize > 0 && !CameraApp.getInstance().isOneNavBarEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /** Align of preview on screen */
    public enum PreviewAlign {
        TOP,
        TOP_MARGIN,
        TOP_BAR
    }

    /** Align of UI elements after preview */
    public enum UiBottomAlign {
        ZERO,
        MODE_SLIDER_4_3,
        MODE_SLIDER_16_9,
        MODE_CAPTURE_BAR_16_9
    }

    // =============================================================================================
    // Subclass

    /**
     * Warning: If you want to add additional sizes,
     * please take a look for devices, which are extended there
     * and make sure all these devices are working with your changes!
     *
     * For more information see {@link DisplayMetrics#density}
     */
    public enum LayoutValue {
                      /*h*/   /*w*/   /*top bar margin*/     /*modeSliderSize*/    /*previewCrop*/  /*preview4:3*/          /*preview16:9*/       /*UI bottom*/

        Layout16_9  (   16,   9,    0,                      64,                 0,                  PreviewAlign.TOP,       PreviewAlign.TOP,       UiBottomAlign.MODE_SLIDER_4_3),
        Layout18_9  (   18,   9,    0,                      64,                 14,                 PreviewAlign.TOP_BAR,   PreviewAlign.TOP_BAR,   UiBottomAlign.MODE_SLIDER_4_3),
        Layout189_9 (  189,    90,     36,                     64,                 14,                 PreviewAlign.TOP_BAR,   PreviewAlign.TOP_BAR,   UiBottomAlign.MODE_SLIDER_4_3),
        Layout19_9  (   19,   9,    24,                     64,                 0,                  PreviewAlign.TOP_BAR,   PreviewAlign.TOP_BAR,   UiBottomAlign.MODE_SLIDER_4_3),
        Layout195_9 (  195,    90,     44,                     64,                 0,                  PreviewAlign.TOP_BAR,   PreviewAlign.TOP_BAR,   UiBottomAlign.MODE_SLIDER_4_3),

        Layout20_9  (   20,   9,    48,                     64,                   0,                PreviewAlign.TOP_BAR,   PreviewAlign.TOP,       UiBottomAlign.MODE_CAPTURE_BAR_16_9),

        Layout21_9  (   21,   9,    56,                     64,                  0,               PreviewAlign.TOP_BAR,   PreviewAlign.TOP_MARGIN,       UiBottomAlign.MODE_CAPTURE_BAR_16_9),
        Layout22_9  (   22,   9,    24,                     88,                   0,                PreviewAlign.TOP_BAR,   PreviewAlign.TOP,       UiBottomAlign.MODE_SLIDER_16_9),
        Layout4_3   (   4,    3,    0,                      0,                 0,                  PreviewAlign.TOP,       PreviewAlign.TOP,       UiBottomAlign.ZERO);

        public float width;
        public float height;

        public float topMarginDefaultSize;
        public float modeControlBarSize;

        /**
         * Size of preview, which is not shown on screen.
         *
         * If some display is crop-able depend on {@link LayoutValue#previewCropSize}
         */
        public float previewCropSize;

        /** Align of preview for preview resolution 4:3 */
        public PreviewAlign preview43Align;

        /** Align of preview for preview resolution 16:9 */
        public PreviewAlign preview169Align;

        /** Position of capture bar depend on {@link UiBottomAlign} */
        public UiBottomAlign uiBottomAlign;

        /**
         * Takes height before width, matching the table's column order. getTrueAspectRatio is
         * width / height, e.g. 9/16 = 0.5625 and 3/4 = 0.75.
         */
        LayoutValue(float h, float
                w, float topMarginDefaultSize, float modeControlSize, float previewCropSize, PreviewAlign previewAlignFor43, PreviewAlign previewAlignFor16by9, UiBottomAlign uiBottomAlign) {
            this.width = w;
            this.height = h;
            this.topMarginDefaultSize = topMarginDefaultSize;
            this.modeControlBarSize = modeControlSize;
            this.previewCropSize = previewCropSize;
            this.preview43Align = previewAlignFor43;
            this.preview169Align = previewAlignFor16by9;
            this.uiBottomAlign = uiBottomAlign;
        }

        public float getTrueAspectRatio() {
            return width / height;
        }

        // Picks the layout with the closest aspect ratio.
        public static LayoutValue getSupportedLayout(PreviewSize previewSize) {
            LayoutValue supportedLayout = LayoutValue.Layout16_9;

            float ratioDiff = Float.MAX_VALUE;
            for (LayoutValue current : values()) {
                // Ties keep the earlier constant because the comparison is strict, so table order
                // matters. With a NaN ratio nothing matches and Layout16_9 is returned.
                float currentRatioDiff = Math.abs(previewSize.getTrueAspectRatio() - current.getTrueAspectRatio());

                if (currentRatioDiff < ratioDiff) {
                    ratioDiff = currentRatioDiff;
                    supportedLayout = current;
                }
            }

            return supportedLayout;
        }

        @Override
        public String toString() {
            // Apart from w and h, these values come from the current layout state rather than this
            // constant, so updateSurface must have run.
            return new StringBuilder("w = ").append(this.width)
                    .append(" h = ").append(this.height)
                    .append(" topBarMargin = ").append(LayoutManager.getTopBarMarginHeight())
                    .append(" notch = ").append(CameraApp.getInstance().getInsetTop() / mSurfaceDensity)
                    .append(" previewTop43Space = ").append(LayoutManager.getPreviewTopMarginSize(mLayout.preview43Align))
                    .append(" previewTop169Space = ").append(LayoutManager.getPreviewTopMarginSize(mLayout.preview169Align))
                    .append(" captureBar ").append(LayoutManager.getCaptureBarHeight())
                    .append(" navBar = ").append(CameraApp.getInstance().getNavBarSize().y / mSurfaceDensity)
                    .append(" oneNavBar = ").append(CameraApp.getInstance().getOneNavBarSize().y / mSurfaceDensity)
                    .append(" tsbMargin = ").append(LayoutManager.getTsbMarginHeight())
                    .append(" heightDp = ").append(LayoutManager.mHeightDp)
                    .append(" widthDp = ").append(LayoutManager.mWidthDp)
                    .append(" surfaceDensity = ").append(LayoutManager.mSurfaceDensity)
                    .append(" displayDensity = ").append(LayoutManager.mDisplayDensity)
                    .toString();
        }
    }
}
