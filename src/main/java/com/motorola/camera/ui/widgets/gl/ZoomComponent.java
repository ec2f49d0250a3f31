/*
 * Draws the camera's zoom overlay as a GL component. It shows an edge slider with the current zoom
 * ratio, and where zoom blending is supported it adds a button that steps through lens segments or
 * back cameras, plus a lens label. Zoom ratios are integer percentages (100 means 1x). They arrive
 * from the zoom state machine callback, from camera FSM transitions and from the ZOOM setting, and
 * pass through setZoomRatio, setZoom or updateZoomIgnoreVisible into updateZoomSlider.
 * updateZoomSlider drives the slider, the button text and haptic or dark-look feedback. Most paths
 * do nothing until loadTextures has run. A three-entry ratio cache guarded by mLockObject detects
 * when zoom has stopped at a boundary.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.icu.text.NumberFormat;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants.UseCase;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine.ZOOM_SEGMENT;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine.ZoomListener;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine.ZoomState;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.ModeMenuTexture;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ZoomComponent extends iGlComponent implements ZoomListener {
    private static final String TAG = "ZoomComponent";

    /**
     * Label pattern for ratios with a nonzero tenths digit; getZoomValueX fills it with the whole
     * part and the tenths digit as two strings.
     */
    private static final String ZOOM_LABEL_PATTERN =
            CameraApp.getInstance().getString(R.string.zoom_pattern);

    /**
     * Label pattern for whole-number ratios; getZoomValueX passes it only the whole part.
     */
    private static final String ZOOM_LABEL_INT_PATTERN =
            CameraApp.getInstance().getString(R.string.zoom_pattern_integer);

    /**
     * Milliseconds after leaving the zoom state before haptics are re-armed.
     */
    private static final long ENABLE_HAPTIC_DURATION = 100;

    /**
     * Length of the sliding window of recent ratios; a boundary is reported only when all entries
     * match.
     */
    private static final int RATIO_CACHE_SIZE = 3;

    /**
     * Fade length in milliseconds for the slider and label animations.
     */
    private static final long ZOOM_ANIM_DURATION = 200;
    private static final long NO_DELAY = 0;

    /*
     * Zoom hide delay. An Animation runnable will use this delay
     * to schedule hiding the zoom slider after zooming stops.
     */
    public static final long ZOOM_HIDE_DELAY = 500;
    /**
     * Hide delay used on zoom exit when blending, long enough for the lens label to stay readable.
     */
    public static final long ZOOM_SLIDER_HIDE_DELAY = 2000;

    /**
     * Slot in mAnimationTracker shared by every zoom fade, so starting a new fade can cancel the
     * running one.
     */
    private static final int ZOOM_ANIM_IDX = 1;
    /**
     * Reference width for scaling the label margin: at a view width of 1080 the margin becomes
     * 1080 / 360 * 120 = 360.
     */
    private static final float SPEC_SCREEN_WIDE = 360;
    private static final float LABEL_MARGIN_BOTTOM = 120;

    /**
     * 1x expressed in the percent units used for every ratio in this class.
     */
    public static final int ZOOM_1X_RATIO = 1 * 100;

    /**
     * Sentinel meaning no optical limit is known; while it is set, neither the slider nor the
     * labels apply digital scaling.
     */
    private static final int ZOOM_DEFAULT_MAX_OPT_RATIO = -1;

    // Default max zoom used to initialize the ui.
    public static final int ZOOM_DEFAULT_MAX_RATIO = 800;

    /**
     * Slider width and height used only when zoom blending is supported; otherwise the builder
     * keeps its defaults and shows a value popup.
     */
    private static final float SLIDER_WIDTH = 4f;
    private static final float SLIDER_HEIGHT = 200f;

    /**
     * Optical limit in percent from the last updateZoomSlider call; getZoomValueX reads it so
     * slider labels use the same scaling as the slider.
     */
    private int mMaxOpticalRatio = ZOOM_DEFAULT_MAX_OPT_RATIO;

    /**
     * Ratios above the optical limit are divided by this on the slider and multiplied by it again
     * when formatting labels, so the digital range takes less slider length.
     */
    private static final int DIGITAL_SCALE = 10;

    /**
     * Popup size used only when blending is unsupported.
     */
    private static final SizeF VALUE_POPUP_SIZE = new SizeF(38, 16);

    /**
     * Surface density set first in loadTextures; positions and the button text outline multiply by
     * it, so ZoomButtonTexture must not be built before it is set.
     */
    private float mDensity;

    private EdgeSliderTexture mZoomSliderTexture;

    private TextTexture mLabelTexture;

    private ZoomButtonTexture mButtonTexture;

    /**
     * Last state seen on the unlocked path of onZoomStateChange; only a change of state triggers
     * setZoomMoving.
     */
    private ZoomState mZoomState = ZoomState.NOT_ZOOMED;

    /**
     * Arms haptics so only one pulse fires per stop at a segment or boundary; moving off a
     * segment, or the delayed task posted on zoom exit, re-arms it.
     */
    private boolean mEnableHaptic = true;

    /**
     * Last applied ratio in percent; reset to 1x when the app closes.
     */
    private int mCurrentRatio;

    /**
     * Zoom factors, not percents, indexed by ZOOM_SEGMENT ordinal and loaded from JsonConfig;
     * every comparison with a ratio multiplies them by 100. It may be null.
     */
    private float[] mZoomSegments;

    // Magnetic offset
    private float[] mMagneticX;

    // Whether the zoom slider may be shown while zooming
    private boolean mShowZoomBar;

    // Animation tracker
    private AnimationTracker mAnimationTracker;

    /**
     * Sliding window of recent ratios. It exists only when blending is supported, so each use
     * first checks for null, and each access holds mLockObject.
     */
    private ArrayList<Integer> mRatioCache;

    /**
     * Guards every read and write of mRatioCache.
     */
    private final Object mLockObject = new Object();

    /**
     * Set when the button jumps to a segment; entering the zoom state then fades the label in too,
     * and the blending exit path clears it.
     */
    private boolean mJumping;

    /**
     * True when the last three cached ratios were equal; updateZoomSlider consumes and resets it.
     */
    private boolean mBoundary;

    /**
     * Only stores collaborators; no texture exists until loadTextures runs.
     */
    ZoomComponent(iTextureManager textureManager,
            iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Builds the slider with a provisional range from the minimum ratio up to 800;
     * updateZoomSlider later replaces the values with real limits.
     */
    private EdgeSliderTexture buildZoomSlider() {
        EdgeSliderTexture.Builder builder = new EdgeSliderTexture.Builder(
                EdgeSliderTexture.Alignment.LEFT, mViewSize);

        builder.setValueRange(new Range<Integer>(getMinRatio(), ZOOM_DEFAULT_MAX_RATIO));
        // the slider size, color
        if (SettingsHelper.isZoomBlendingSupported()) {
            builder.setSliderWidth(SLIDER_WIDTH);
            builder.setSliderHeight(SLIDER_HEIGHT);
            builder.setShowCaretOnly(true, true);
        } else {
            builder.setShowValuePopup(true, true);
            builder.setValuePopupSize(VALUE_POPUP_SIZE);
        }

        builder.setIconBehavior(1);
        builder.setIconPositiveRes(363);
        builder.setIconNegativeRes(362);

        // The slider only displays values; the ratio is always pushed from code, never dragged.
        builder.setInputDisabled(true);

        builder.setValueFormatter(new EdgeSliderTexture.ValueStringFormatter() {
            @Override
            public String formatValue(int value) {
                // Slider labels use the round-up fix, so a ratio slightly above 1x never reads as
                // plain 1x.
                return getZoomValueX(value, true);
            }
        });

        return builder.build(mTextureManager, mRenderer);
    }

    /**
     * Zoom button with a text overlay of the current ratio. mType is the segment the button points
     * at and mRealRatio is the last ratio shown. Each visual setter below forwards to
     * mValueTexture so the text moves, fades and rotates with the button.
     */
    private class ZoomButtonTexture extends AnimatedButtonTexture {
        private TextTexture mValueTexture;
        private ZOOM_SEGMENT mType = ZOOM_SEGMENT.W;
        private int mRealRatio;

        public ZoomButtonTexture(iRenderer renderer,
                iGlComponent parent) {
            super(renderer, parent);
            // Reads the outer mDensity for the outline, so construction must follow the density
            // lookup in loadTextures.
            mValueTexture = new TextTexture(renderer, "", 14, Color.WHITE, 0);
            mValueTexture.setTypeface(TextTexture.SANS_SERIF);
            mValueTexture.setOutline(mDensity, LayoutManager.OUTLINE_COLOR);
        }

        @Override
        public void setAlpha(float alpha) {
            super.setAlpha(alpha);
            mValueTexture.setAlpha(alpha);
        }

        @Override
        public synchronized void setVisibility(boolean visible) {
            super.setVisibility(visible);
            mValueTexture.setVisibility(visible);
        }

        @Override
        public void setClickable(boolean clickable) {
            super.setClickable(clickable);
            mValueTexture.setClickable(clickable);
        }

        @Override
        public synchronized void loadTexture() {
            super.loadTexture();
            mValueTexture.loadTexture();
        }

        @Override
        public synchronized void unloadTexture() {
            super.unloadTexture();
            mValueTexture.unloadTexture();
        }

        @Override
        protected synchronized void onDraw(float[] texMatrix, float[] modelViewMatrix) {
            super.onDraw(texMatrix, modelViewMatrix);
            mValueTexture.draw(texMatrix, modelViewMatrix);
        }

        @Override
        public void setPostTranslation(Vector3F pos) {
            super.setPostTranslation(pos);
            mValueTexture.setPostTranslation(pos);
        }

        @Override
        protected void updateDrawableState() {
            super.updateDrawableState();
            // Compares against the same unpressed resource that loadTextures and
            // feedbackState(false) install; that look gets white text, any other gets black, and
            // pressed overrides both with the theme color.
            boolean first = mUnpressedRes == 12;
            mValueTexture.setTextColor(isPressed()
                    ? CameraApp.getInstance().getColor(R.color.app_theme)
                    : (first ? Color.WHITE : Color.BLACK));
        }

        @Override
        public void setPreRotation(float rotation, float x, float y, float z) {
            super.setPreRotation(rotation, x, y, z);
            mValueTexture.setPreRotation(rotation, x, y, z);
        }

        @Override
        protected Trigger getButtonEvent(long lastActionUpTime, long downTime) {
            // Any press counts as the first use, so the first-time flag is cleared once.
            if (SettingsManager.get(SettingsManager.FIRST_TIME_USE_ZOOM_BUTTON)
                    .getValue()) {
                SettingsManager.set(SettingsManager.FIRST_TIME_USE_ZOOM_BUTTON, false);
            }

            Bundle data = new Bundle();
            // Blending path: stays on one camera and cycles segments UW to W to T; from T it
            // returns to W if zoomed past T, otherwise to UW. It then jumps the zoom to the new
            // segment's factor and returns a ZOOM_JUMP trigger.
            if (SettingsManager.isCurrentZoomBlendingCamera()) {
                if (mType == ZOOM_SEGMENT.UW) {
                    updateType(ZOOM_SEGMENT.W);
                } else if (mType == ZOOM_SEGMENT.W) {
                    updateType(ZOOM_SEGMENT.T);
                } else if (mType == ZOOM_SEGMENT.T) {
                    // Example: with a T factor of 2.0 and mRealRatio 350, 350 > 200 so the press
                    // goes to W; at exactly 200 it goes to UW.
                    if (mRealRatio > (mZoomSegments[ZOOM_SEGMENT.T.ordinal()] * 100)) {
                        updateType(ZOOM_SEGMENT.W);
                    } else {
                        updateType(ZOOM_SEGMENT.UW);
                    }
                }
                // Set before the ratio update so that entering the zoom state also fades in the
                // lens label.
                mJumping = true;
                // Applies the segment's ratio at once without forcing the slider visible, e.g. a
                // factor of 2.0 becomes 200.
                updateZoomIgnoreVisible((int) (mZoomSegments[mType.ordinal()] * 100));
                if (mZoomSegments != null && mZoomSegments.length >= mType.ordinal() + 1) {
                    data.putFloat("ZOOM_JUMP_X", mZoomSegments[mType.ordinal()]);
                }
                hapticFeedback();
                return new Trigger(Trigger.Event.ZOOM_JUMP, data);
            }

            // Switch between the physical back cameras
            String cameraId = SettingsManager.getBackCamera();

            if (SettingsManager.isCurrentBackUltraWideCamera()) {
                cameraId = SettingsManager.getBackCamera();
            } else if (SettingsManager.isCurrentBackCamera()) {

                // From the main camera, slow-motion video goes to the ultra-wide camera instead of
                // the tele camera.
                if (SettingsHelper.getCurrentMode() == SettingsManager.MODE_VIDEO_SLOW_MO) {
                    cameraId = SettingsManager.getBackUltraWideCamera();
                } else {
                    cameraId = SettingsManager.getBackTeleCamera();
                }
            } else if (SettingsManager.isCurrentBackTeleCamera()) {
                // From tele, depth photo mode returns to the main camera; other modes go to
                // ultra-wide.
                if (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH)) {
                    cameraId = SettingsManager.getBackCamera();
                } else {
                    cameraId = SettingsManager.getBackUltraWideCamera();
                }
            } else if (SettingsManager.isCurrentLogicalDepthCamera()) {
                cameraId = SettingsManager.getBackLogicalDepth3XCamera();
            } else if (SettingsManager.isCurrentLogicalDepth3XCamera()) {
                cameraId = SettingsManager.getBackLogicalDepthCamera();
            }

            data.putString("camera_id", cameraId);
            return new Trigger(Trigger.Event.BACK_SWITCH, data);
        }

        @Override
        protected String getTag() {
            return TAG;
        }

        /**
         * Stores the ratio for the next press and formats it without the round-up fix.
         */
        private void updateValue(int ratio) {
            mRealRatio = ratio;
            mValueTexture.setText(getZoomValueX(ratio, false));
        }

        private void updateType(ZOOM_SEGMENT type) {
            updateType(type, false);
        }

        /**
         * skipCheck forces a refresh of the value text and label even when the type is unchanged.
         * It reads mZoomSegments and mLabelTexture, so both must already be set.
         */
        private void updateType(ZOOM_SEGMENT type, boolean skipCheck) {
            if (!skipCheck && mType == type) return;
            mType = type;
            if (Util.DEBUG) {
                Log.d(TAG, "update button type to " + mType.name() + " force:" + skipCheck);
            }
            // The text first shows the segment's own factor; updateZoomSlider later overwrites it
            // with the live ratio.
            updateValue((int)(mZoomSegments[mType.ordinal()] * 100));
            int labelRes;
            if (mType == ZOOM_SEGMENT.UW) {
                labelRes = R.string.label_ultra_wide;
            } else if (mType == ZOOM_SEGMENT.W) {
                labelRes = R.string.label_standard_mode;
            } else if (mType == ZOOM_SEGMENT.T) {
                labelRes = R.string.label_telephoto;
            } else {
                labelRes = R.string.label_standard_mode;
            }
            mLabelTexture.setText(CameraApp.getInstance().getString(labelRes));
        }

        /**
         * Syncs the button to the camera in use and stores that camera's type ordinal in
         * BACK_PHYSICAL_TYPE. The blending path returns before storing anything. If no camera
         * check matches, the type is left as it was and BACK is stored.
         */
        private void updateDefaultIcon() {
            SettingsManager.CameraType cameraType = SettingsManager.CameraType.BACK;
            if (SettingsManager.isCurrentZoomBlendingCamera()) {
                updateType(ZOOM_SEGMENT.W, true);
                return;
            } else {
                if (SettingsManager.isCurrentBackUltraWideCamera()) {
                    updateType(ZOOM_SEGMENT.UW, true);
                    cameraType = SettingsManager.CameraType.BACK_WIDE;
                } else if (SettingsManager.isCurrentBackCamera()) {
                    updateType(ZOOM_SEGMENT.W, true);
                    cameraType = SettingsManager.CameraType.BACK;
                } else if (SettingsManager.isCurrentBackTeleCamera()) {
                    updateType(ZOOM_SEGMENT.T, true);
                    cameraType = SettingsManager.CameraType.BACK_TELE;
                } else if (SettingsManager.isCurrentLogicalDepthCamera()) {
                    updateType(ZOOM_SEGMENT.W, true);
                    cameraType = SettingsManager.CameraType.LOGICAL_DEPTH;
                } else if (SettingsManager.isCurrentLogicalDepth3XCamera()) {
                    updateType(ZOOM_SEGMENT.T, true);
                    cameraType = SettingsManager.CameraType.LOGICAL_DEPTH3X;
                }
            }
            SettingsManager.set(SettingsManager.BACK_PHYSICAL_TYPE, cameraType.ordinal());
        }

        /**
         * Active gives the dark look with black text and no outline; inactive restores the look
         * loadTextures set up.
         */
        private void feedbackState(boolean active) {
            if (active) {
                setButtonResources(8, 13, -1, -1);
                mValueTexture.setTextColor(Color.BLACK);
                mValueTexture.setOutline(0, Color.BLACK);
            } else {
                setButtonResources(12, 13, -1, -1);
                mValueTexture.setTextColor(Color.WHITE);
                mValueTexture.setOutline(mDensity, LayoutManager.OUTLINE_COLOR);
            }
        }
    }

    /**
     * Turns a percent ratio into label text. When an optical limit is known and blending is off,
     * slider ratios above the limit are expanded back to the real ratio: with a limit of 200,
     * slider ratio 230 becomes 200 + 30 * 10 = 500, which formats as a whole 5 with the integer
     * pattern.
     */
    private String getZoomValueX(int ratio, boolean fixRoundUpOne) {
        int convertedRatio = ratio;
        if (mMaxOpticalRatio != ZOOM_DEFAULT_MAX_OPT_RATIO && !isZoomBlending() &&
                ratio > mMaxOpticalRatio) {
            convertedRatio = mMaxOpticalRatio + (ratio - mMaxOpticalRatio) * DIGITAL_SCALE;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "scale ratio " + ratio + ", zoom ratio:  " + convertedRatio);
        }
        // Tenths of x, truncated: 157 gives 15, so the label shows 1.5.
        int i = convertedRatio / 10;
        // Only with the fix: 105 truncates to 10, which would read as 1x, so it is bumped to 11
        // (1.1); exactly 100 stays 1x. The test uses the unconverted ratio.
        if (fixRoundUpOne && i == 10 && ratio != ZOOM_1X_RATIO) {
            i ++;
        }

        // Formats digits in the default locale.
        NumberFormat fmt = NumberFormat.getNumberInstance();
        int b = i % 10;
        return b == 0 ? String.format(ZOOM_LABEL_INT_PATTERN, fmt.format(i / 10))
                : String.format(ZOOM_LABEL_PATTERN, fmt.format(i / 10), fmt.format(b));
    }

    /**
     * Blending is treated as active only when it is supported, the current camera is the blending
     * camera, and at least two segment factors are loaded.
     */
    private boolean isZoomBlending() {
        return SettingsHelper.isZoomBlendingSupported()
                && SettingsManager.isCurrentZoomBlendingCamera()
                && mZoomSegments != null
                && mZoomSegments.length > 1;
    }

    /**
     * Update zoom slider settings. Draw slider & update label.
     */
    private void updateZoomSlider(int ratio, int maxRatio, int maxOpticalRatio) {
        // Saved first so that slider labels formatted during this update scale with the same
        // limit.
        mMaxOpticalRatio = maxOpticalRatio;

        int maxOptimalRatio = maxRatio;
        int sliderRatio = ratio;

        // do not calculate opt ratio when zoom slider set opt ratio as -1, #ZOOM_DEFAULT_MAX_OPT_RATIO.
        if (mMaxOpticalRatio != ZOOM_DEFAULT_MAX_OPT_RATIO && maxRatio > mMaxOpticalRatio) {
            if (!isZoomBlending()) {
                maxOptimalRatio = mMaxOpticalRatio + (maxRatio - mMaxOpticalRatio) / DIGITAL_SCALE;
                if (ratio > mMaxOpticalRatio) {
                    sliderRatio = mMaxOpticalRatio + (ratio - mMaxOpticalRatio) / DIGITAL_SCALE;
                }
            } else {
                // Blending instead keeps the full ratio range and splits the slider into segments
                // bounded by the UW, W and T factors times 100 and the maximum ratio.
                mZoomSliderTexture.setSegments(42f, 72f, 82f);
                mZoomSliderTexture.setSegmentRange((int) (mZoomSegments[ZOOM_SEGMENT.UW.ordinal()] * 100),
                        (int) (mZoomSegments[ZOOM_SEGMENT.W.ordinal()] * 100),
                        (int) (mZoomSegments[ZOOM_SEGMENT.T.ordinal()] * 100),
                        maxRatio);
                // update button type according to ratio.
                if (mButtonTexture.mType.ordinal() + 1 <= mZoomSegments.length) {
                    float realRatio = ratio / 100f;
                    if (mButtonTexture.mType == ZOOM_SEGMENT.UW) {
                        if (realRatio >= mZoomSegments[ZOOM_SEGMENT.W.ordinal()]) {
                            mButtonTexture.updateType(ZOOM_SEGMENT.W);
                        }
                    } else if (mButtonTexture.mType == ZOOM_SEGMENT.W) {
                        if (realRatio >= mZoomSegments[ZOOM_SEGMENT.T.ordinal()]) {
                            mButtonTexture.updateType(ZOOM_SEGMENT.T);
                        } else if (realRatio < mZoomSegments[ZOOM_SEGMENT.W.ordinal()]) {
                            mButtonTexture.updateType(ZOOM_SEGMENT.UW);
                        }
                    } else if (mButtonTexture.mType == ZOOM_SEGMENT.T) {
                        if (realRatio < mZoomSegments[ZOOM_SEGMENT.T.ordinal()]){
                            mButtonTexture.updateType(ZOOM_SEGMENT.W);
                        }
                    }
                }
                // Shows the live ratio, replacing the segment factor that updateType wrote.
                mButtonTexture.updateValue(ratio);
            }
        }
        int minRatio = getMinRatio();
        if(Util.DEBUG) {
            Log.d(TAG, "Zoom slider update. min:" + minRatio +
                    ", max:" + maxOptimalRatio +
                    ", current:" + sliderRatio);
        }

        // update zoom slider
        if (isZoomBlending()) {
            // With blending only the caret moves inside the segment layout set above. Otherwise
            // segments are cleared, a linear range from min to the compressed max is set, and the
            // gap marks the optical limit, which is -1 from updateZoomIgnoreVisible.
            mZoomSliderTexture.setValue(sliderRatio);
        } else {
            mZoomSliderTexture.clearSegments();
            mZoomSliderTexture.setValues(minRatio, maxOptimalRatio, sliderRatio);
            mZoomSliderTexture.setGapValue(maxOpticalRatio);
        }

        // update state for ndd
        if (mButtonTexture != null) {
            boolean dark = false;
            if (SettingsManager.isCurrentBackFacing()) {
                if (SettingsManager.isCurrentZoomBlendingCamera()) {
                    if (ratio > minRatio) {
                        // The int ratio is compared with the factor times 100, so a 2.0 factor
                        // matches only at exactly 200. Landing on W or T pulses once and disarms;
                        // any other ratio above min re-arms.
                        if (ratio != mZoomSegments[ZOOM_SEGMENT.W.ordinal()] * 100
                                && ratio != mZoomSegments[ZOOM_SEGMENT.T.ordinal()] * 100) {
                            mEnableHaptic = true;
                        } else {
                            if(mEnableHaptic) {
                                hapticFeedback();
                            }
                            mEnableHaptic = false;
                        }
                    } else if (mBoundary) {
                        // for zoom slider boundary
                        if(mEnableHaptic) {
                            hapticFeedback();
                        }
                        mEnableHaptic = false;
                        mBoundary = false;
                        synchronized (mLockObject) {
                            if (mRatioCache != null) {
                                mRatioCache.clear();
                            }
                        }
                    }
                } else if (SettingsHelper.isProPhotoMode()) {
                    // In pro photo mode the button turns dark while zoom is stuck at an end: the
                    // wide camera at its max, or the main or tele camera at its min. Because
                    // feedbackState runs on every update, the look clears as soon as the ratio
                    // moves.
                    if (mBoundary) {
                        if (SettingsManager.isCurrentBackWideCamera() && ratio >= maxRatio) {
                            dark = true;
                        } else if ((SettingsManager.isCurrentBackCamera()
                                    || SettingsManager.isCurrentBackTeleCamera())
                                && ratio <= minRatio) {
                            dark = true;
                        }
                    }
                    mButtonTexture.feedbackState(dark);
                }
            }
        }
    }

    /**
     * Minimum zoom factor as a truncated percent, e.g. 0.5 gives 50.
     */
    private int getMinRatio() {
        return (int) (ZoomStateMachine.getMinZoomX() * 100);
    }

    /**
     * Update current zoom ratio.
     * Note: the pass-in ratio is in percents: 100 for 1x, 200 for 2x.
     *
     * @param ratio
     *            in percents.
     */
    private void setZoomRatio(int ratio) {
        // With blending, ratios in the gap between one segment's magnetic max and the next
        // segment's magnetic min snap to the next segment's factor. The offsets and segments are
        // loaded on first use.
        int realRatio = ratio;
        if (isZoomBlending()) {
            if (mMagneticX == null) {
                mMagneticX = ZoomStateMachine.getMagneticOffsetX();
            }
            if (mZoomSegments == null) {
                mZoomSegments = JsonConfig.getZoomBlendingSegments();
            }
            // for zoom segment magnetic
            if (mZoomSegments != null && mMagneticX != null) {
                if (ratio > mMagneticX[ZoomStateMachine.MAGNETIC_X.UW_MAX.ordinal()] * 100
                        && ratio < mMagneticX[ZoomStateMachine.MAGNETIC_X.W_MIN.ordinal()] * 100) {
                    realRatio = (int) (mZoomSegments[ZOOM_SEGMENT.W.ordinal()] * 100);
                } else if (ratio > mMagneticX[ZoomStateMachine.MAGNETIC_X.W_MAX.ordinal()] * 100
                        && ratio < mMagneticX[ZoomStateMachine.MAGNETIC_X.T_MIN.ordinal()] * 100) {
                    realRatio = (int) (mZoomSegments[ZOOM_SEGMENT.T.ordinal()] * 100);
                }
            }
        }

        // The snapped ratio is what gets stored and drawn.
        updateZoomIgnoreVisible(realRatio);

        // Once textures are loaded mCurrentRatio already holds the snapped value, so the slider
        // stays hidden only when the request is exactly 1x and was not snapped.
        if (mCurrentRatio != ratio || ratio != ZOOM_1X_RATIO) {
            mZoomSliderTexture.setVisibility(true);
        }
    }

    /**
     * Applies a ratio to the cache, mCurrentRatio and the slider without changing visibility; used
     * for button jumps and when loading finishes. It does nothing before textures are loaded.
     */
    private void updateZoomIgnoreVisible(int realRatio) {
        if (!isTexInitialized()) {
            return;
        }

        // enable boundary haptic and toast tips when ratio in the cache constantly same.
        if (SettingsManager.isCurrentBackFacing() && mEnableHaptic) {
            synchronized (mLockObject) {
                if (mRatioCache != null) {
                    if (mRatioCache.size() < RATIO_CACHE_SIZE) {
                        mRatioCache.add(realRatio);
                    } else {
                        if (!mRatioCache.isEmpty()) {
                            mRatioCache.remove(0);
                        }
                        mRatioCache.add(realRatio);
                    }
                    mBoundary = mRatioCache.size() == RATIO_CACHE_SIZE
                            && mRatioCache.get(0).equals(mRatioCache.get(1))
                            && mRatioCache.get(0).equals(mRatioCache.get(2));
                }
            }
        }

        mCurrentRatio = realRatio;

        // Passing the T factor as the optical ratio sends blending through the segment branch of
        // updateZoomSlider; -1 turns off digital scaling otherwise.
        int maxRatio = (int) (SettingsManager.getMaxSupportedZoom() * 100);
        if (isZoomBlending()) {
            updateZoomSlider(realRatio, maxRatio,
                (int) (mZoomSegments[ZOOM_SEGMENT.T.ordinal()] * 100));
        } else {
            updateZoomSlider(realRatio, maxRatio, -1);
        }
    }

    /**
     * Used on the zoom-lock-aware path: the slider maximum is the digital max when digital zoom is
     * enabled, else the optical max, and the optical max always marks the gap.
     */
    private void setZoom(int ratio) {
        if (Util.DEBUG) {
            Log.d(TAG, "setZoom " + ratio);
        }

        int maxDigitalZoom = (Integer)SettingsManager.get(
                SettingsManager.MOT_MOD_ZOOM_MAX).getValue();
        int maxOpticalZoom = (Integer)SettingsManager.get(
                SettingsManager.MOT_MOD_OPTICAL_ZOOM_MAX).getValue();
        Boolean useDigitalZoom = (Boolean)SettingsManager.get(
                SettingsManager.MOT_MOD_USE_DIGITAL_ZOOM).getValue();

        mCurrentRatio = ratio;

        updateZoomSlider(ratio, useDigitalZoom ? maxDigitalZoom : maxOpticalZoom,
                maxOpticalZoom);
    }

    /**
     * Moving fades the slider in at once. Stopping fades it out after ZOOM_HIDE_DELAY. When the
     * bar is not allowed, it hides immediately without animation.
     */
    private void setZoomMoving(boolean moving) {
        if (Util.DEBUG) {
            Log.d(TAG, "setZoomMoving:" + moving);
        }
        if (mShowZoomBar) {
            if (moving) {
                animateZoom(true, NO_DELAY, true /* slider */, false /* label */);
            } else {
                animateZoom(false, ZOOM_HIDE_DELAY, true /* slider */, false /* label */);
            }
        } else {
            mZoomSliderTexture.setVisibility(false);
        }
    }

    /**
     * The setting holds a value whose reciprocal, times 100, is the ratio: 0.5 gives 200.
     */
    private int getZoomSettingRatio() {
        Float zoomValue = SettingsManager.get(SettingsManager.ZOOM).getValue();
        return (int)(100f / zoomValue);
    }

    /**
     * sliderTime is unused. With the first settings check true, the callback's own ratio drives
     * the slider unless zoom is locked, in which case it is pinned to 1x. Other devices ignore the
     * callback values and reread the ZOOM setting.
     */
    @Override
    public void onZoomStateChange(ZoomState state, float sliderTime, float ratio) {
        if (!isTexInitialized()) {
            return;
        }

        // hasselblad zoom follows the zoom state machine unless zoom is locked
        if (SettingsHelper.isHasselblad()) {
            if (!SettingsManager.get(SettingsManager.MOT_MOD_ZOOM_LOCK).getValue()) {
                if (mZoomState != state) {
                    // Only state transitions start a fade, because animateZoom clears pending
                    // handler work and repeated ZOOMING callbacks would otherwise keep restarting
                    // it.
                    setZoomMoving(state == ZoomState.ZOOMING);
                }
                setZoom((int) (ratio));
                mZoomState = state;
            } else {
                setZoomMoving(false);
                setZoom(ZOOM_1X_RATIO);
            }
            // for non-hasselblad, do not use setZoom
        } else {
            int curRatio = getZoomSettingRatio();
            setZoomRatio(curRatio);
        }
    }

    @Override
    public synchronized boolean loadTextures() {

        // Density must come first because the button's text outline reads it.
        mDensity = mRenderer.getSurfaceDensity();

        mZoomSegments = JsonConfig.getZoomBlendingSegments();

        mAnimationTracker = new AnimationTracker();

        mZoomSliderTexture = buildZoomSlider();

        mZoomSliderTexture.loadTexture();
        mZoomSliderTexture.setVisibility(false);
        mZoomSliderTexture.setDisplayOrientation(mOrientation);
        // The button, ratio cache and label are created only when blending is supported;
        // everywhere else they stay null and every use checks for that.
        if (SettingsHelper.isZoomBlendingSupported()) {
            if (Util.DEBUG) {
                Log.d(TAG, "init zoom button and label");
            }
            mButtonTexture = new ZoomButtonTexture(mRenderer, this);
            mButtonTexture.loadTexture();
            mButtonTexture.setButtonResources(12, 13, -1, -1);
            mButtonTexture.setPostTranslation(getButtonPosition());
            mButtonTexture.setVisibility(false);
            mButtonTexture.setDisplayOrientation(mOrientation);

            mRatioCache = new ArrayList<>(RATIO_CACHE_SIZE);

            mLabelTexture = new TextTexture(mRenderer, null,24, ModeMenuTexture.CAMERA_LABEL_COLOR,
                    0, TextTexture.SANS_SERIF_LIGHT,
                    2.0f, 2.0f, 2.0f, ModeMenuTexture.SHADOW_COLOR);
            mLabelTexture.loadTexture();
            mLabelTexture.setVisibility(false);
            mLabelTexture.setPostTranslation(getLabelPosition());
            mLabelTexture.setPreRotation(mOrientation, 0, 0, 1 );
        }

        // Starts from the minimum with the sentinel optical ratio, so no digital scaling or
        // segment logic runs yet; onRotate then places everything for the current orientation.
        updateZoomSlider(getMinRatio(), ZOOM_DEFAULT_MAX_RATIO, ZOOM_DEFAULT_MAX_OPT_RATIO);
        onRotate(mOrientation);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        // Pending fades are cancelled before the textures they animate are freed. Fields keep
        // their references.
        mAnimationTracker.clearAnimations();

        mZoomSliderTexture.unloadTexture();

        if (mButtonTexture != null) {
            mButtonTexture.unloadTexture();
        }
        if (mLabelTexture != null) {
            mLabelTexture.unloadTexture();
        }
    }

    @Override
    public boolean onPreDraw(float[] texMatrix, float[] vMatrix, float[] pMatrix) {
        // Advances fades each frame and reports whether the slider or button still needs drawing;
        // the label alone does not keep drawing alive.
        mZoomSliderTexture.onPreDraw(texMatrix, pMatrix);
        if (mButtonTexture != null) {
            mButtonTexture.onPreDraw(texMatrix, pMatrix);
        }
        mAnimationTracker.animationUpdate(texMatrix);

        return mZoomSliderTexture.isVisible()
                || (mButtonTexture != null && mButtonTexture.isVisible());
    }

    @Override
    public synchronized void onDraw(float[] texMatrix, float[] vMatrix, float[] pMatrix) {
        mZoomSliderTexture.draw(texMatrix, pMatrix);
        if (mButtonTexture != null) {
            mButtonTexture.draw(texMatrix, pMatrix);
        }
        if (mLabelTexture != null) {
            mLabelTexture.draw(texMatrix, pMatrix);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Only the button takes touch, and only when it exists.
        return mButtonTexture != null && mButtonTexture.onUiEvent(event);
    }

    @Override
    public void onRotate(int orientation) {
        // Runs after super.onRotate because getLabelPosition reads mOrientation rather than the
        // argument.
        super.onRotate(orientation);

        if (isTexInitialized()) {
            mZoomSliderTexture.setDisplayOrientation(orientation);
            if (mButtonTexture != null) {
                mButtonTexture.setDisplayOrientation(orientation);
            }
            if (mLabelTexture != null) {
                mLabelTexture.setPostTranslation(getLabelPosition());
                mLabelTexture.setPreRotation(orientation, 0, 0, 1 );
            }
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Every state key that stateChanged tests appears here.
        StateKeyCollectionBuilder camFsm = new StateKeyCollectionBuilder();

        camFsm.add(StateHelper.getFirstUseKeys());

        camFsm.add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_SETUP_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY,
                        ErrorState.ERROR_KEY,
                        FirstUseStates.FIRST_USE_INTRO_KEY,
                        FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        PanoShotStates.PS_CAPTURE_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_KEY,
                        SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        SingleShotStates.SS_LOCK_FOCUS_KEY,
                        SingleShotStates.SS_MCF_CAPTURE_KEY,
                        SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                        SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        MultiShotStates.MS_LOCK_FOCUS_KEY,
                        VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY,
                        VideoStates.VIDEO_STOP_CAPTURE_KEY,
                        Zoom.ZOOM_KEY);

        camFsm.add(StateHelper.getAppClosingKeys());

        return camFsm.build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // Only the first matching branch runs, so reordering branches changes which transition
        // handles a change.
        super.stateChanged(change);

        if (!isTexInitialized()) {
            return;
        }

        // Clears the cache so boundary detection starts fresh for this gesture; the label fades in
        // only when the zoom came from a button jump.
        if (change.isEntering(Zoom.ZOOM_KEY)) {
            synchronized (mLockObject) {
                if (mRatioCache != null) {
                    mRatioCache.clear();
                }
            }
            animateZoom(true, NO_DELAY, true, mJumping);
            setZoomRatio(getZoomSettingRatio());

        } else if (change.isExiting(Zoom.ZOOM_KEY)) {
            if(isZoomBlending()) {
                // The label is forced fully visible, then fades with the slider after the longer
                // delay. The haptic re-arm is posted after animateZoom because animateZoom clears
                // every pending callback on mHandler.
                mLabelTexture.setAlpha(1);
                mLabelTexture.setVisibility(true);
                animateZoom(false, ZOOM_SLIDER_HIDE_DELAY, true, true);
                mHandler.postDelayed(() ->  mEnableHaptic = true, ENABLE_HAPTIC_DURATION);
                if (mJumping) mJumping = false;
            } else {
                animateZoom(false, ZOOM_HIDE_DELAY, true, false);
            }
        } else if (change.isEntering(FirstUseStates.FIRST_USE_INTRO_KEY)
                || change.isEntering(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY)
                || change.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            // Stop following zoom changes while the tutorial is running
            FsmContext context = change.getContext();
            ZoomStateMachine zoomFsm = (ZoomStateMachine)context.getSubStateMachine(
                    FsmContext.SubStateMachineType.ZOOM
            );
            zoomFsm.removeStateListener(this);
            if (change.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                    && mButtonTexture != null) {
                mButtonTexture.show();
            }

        } else if (change.isExiting(FirstUseStates.FIRST_USE_INTRO_KEY)
                || change.isExiting(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY)
                || change.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            // Follow zoom changes again once the tutorial is done
            FsmContext context = change.getContext();
            ZoomStateMachine zoomFsm = (ZoomStateMachine)context.getSubStateMachine(
                    FsmContext.SubStateMachineType.ZOOM
            );
            zoomFsm.addStateListener(this);
            if (change.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                    && mButtonTexture != null) {
                mButtonTexture.animateHide();
            }

        } else if (change.isExiting(CameraModeSwitch.MODE_CHANGE_KEY)
                && change.getContext().getBundle(FsmContext.BundleType.MODE).containsKey("MODE")) {
            if (mButtonTexture != null) {
                Bundle modeContext = change.getContext().getBundle(FsmContext.BundleType.MODE);
                // hide the zoom button in modes that can't switch back cameras
                int rtMode = modeContext.getInt("MODE");
                // Raw lists; contains() checks the boxed int mode.
                List ultraWideModes = SettingsManager.get(SettingsManager.MODE)
                        .getAllowedSupportedValues(SettingsManager.getBackUltraWideCamera());
                List zoomBlendingModes = SettingsManager.get(SettingsManager.MODE)
                        .getAllowedSupportedValues(SettingsManager.getBackZoomBlendingCamera());
                // depth modes may also display the zoom button
                if (!ultraWideModes.contains(rtMode) && !zoomBlendingModes.contains(rtMode)
                        && !SettingsHelper.isDepthCameraSwitchAllowed(rtMode)) {
                    mButtonTexture.hide();
                }
            }
        } else if (change.isExiting(CameraModeSwitch.MODE_SETUP_KEY)) {
            if (mButtonTexture != null) {
                FsmContext context = change.getContext();
                Bundle modeContext = context.getBundle(FsmContext.BundleType.MODE);
                UseCase useCase = modeContext != null
                        ? (UseCase)modeContext.getSerializable("USE_CASE")
                        : null;
                if (!CameraModeSwitch.isUseCaseAny(useCase, UseCase.SETTINGS_CHANGE,
                        UseCase.SETTINGS_CHANGE_REOPEN, UseCase.DEBUG_UI_CHANGE)) {
                    mButtonTexture.updateDefaultIcon();
                }
            }
        } else if (change.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            // Only camera init resyncs the icon, but every load end registers the zoom listener
            // and applies the stored ratio without showing the slider.
            FsmContext context = change.getContext();
            Bundle modeContext = context.getBundle(FsmContext.BundleType.MODE);
            boolean updateIcon = modeContext != null
                    && modeContext.getSerializable("USE_CASE")
                            == UseCase.CAMERA_INIT;
            if (updateIcon) {
                if (mButtonTexture != null) {
                    mButtonTexture.updateDefaultIcon();
                }
            }
            registerSubFsmListeners(true, change.getContext());
            updateZoomIgnoreVisible(getZoomSettingRatio());
        } else if (StateHelper.isEnteringIdle(change) && mButtonTexture != null) {
            mShowZoomBar = true;
            mButtonTexture.cancelTouch();
            mButtonTexture.applyAlpha(false);
            if (SettingsHelper.isZoomButtonAllowed()) {
                mButtonTexture.animateShow();
                mButtonTexture.setClickable(true);
            } else {
              mButtonTexture.hide();
            }
        } else if (StateHelper.isExitingIdle(change)) {
            // Leaving idle hides the slider at once; pro photo also clears the dark look and
            // boundary state.
            mZoomSliderTexture.setVisibility(false);
            mShowZoomBar = false;
            if (mButtonTexture != null && SettingsHelper.isProPhotoMode()) {
                mButtonTexture.feedbackState(false);
                mBoundary = false;
                synchronized (mLockObject) {
                    if (mRatioCache !=  null) {
                        mRatioCache.clear();
                    }
                }
            }
            if (mLabelTexture != null) {
                mLabelTexture.setVisibility(false);
            }
        } else if (StateHelper.isEnteringAppClosing(change)) {
            // Stops following the zoom machine, resets to 1x and requests a render so the hidden
            // slider disappears from the surface.
            registerSubFsmListeners(false, change.getContext());
            mZoomSliderTexture.setVisibility(false);
            mCurrentRatio = ZOOM_1X_RATIO;
            mRenderer.requestRenderSurface();
        } else if (StateHelper.isEnteringIdle(change)
                || change.isEntering(SingleShotStates.SS_LOCK_FOCUS_KEY)
                || change.isEntering(MultiShotStates.MS_LOCK_FOCUS_KEY)) {
            mShowZoomBar = true;
        } else if (change.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY)
                || change.isExiting(SingleShotStates.SS_LOCK_FOCUS_KEY)
                || change.isExiting(MultiShotStates.MS_LOCK_FOCUS_KEY)) {
            mShowZoomBar = false;
        } else if (change.isEntering(SingleShotStates.SS_CAPTURE_KEY)
                || change.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // During capture the button hides only when all UI should be hidden.
            if (SettingsHelper.shouldHideAllUi()) {
                if (mButtonTexture != null) {
                    mButtonTexture.animateHide();
                }
            }
        } else if (change.isEntering(ErrorState.ERROR_KEY)
                || change.isEntering(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)
                || change.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || change.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || change.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || change.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || change.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                || change.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || change.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                || change.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || change.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || change.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || change.isEntering(StateHelper.getFirstUseKeys())) {
            // These states hide the button with an animation.
            if (mButtonTexture != null) {
                mButtonTexture.animateHide();
            }
        } else if (change.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            if (mButtonTexture != null) {
                mButtonTexture.show();
            }
        } else if (change.isEntering(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)) {
            mShowZoomBar = true;
            if (mButtonTexture != null) {
                mButtonTexture.animateHide();
            }
        } else if (change.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (mButtonTexture != null) {
                // While a single shot runs the button is dimmed and ignores presses; leaving the
                // state restores both.
                mButtonTexture.setClickable(false);
                mButtonTexture.applyAlpha(true);
            }
        } else if (change.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (mButtonTexture != null) {
                mButtonTexture.setClickable(true);
                mButtonTexture.applyAlpha(false);
            }
        }
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {}

    /*
     * Fade in/out zoom slider
     *
     * @param enable true - show, false - hide
     * @param delay delay before animation starts
     */
    private void animateZoom(final boolean enable, long delay, boolean animSlider,
            boolean animLabel) {
        mHandler.removeCallbacksAndMessages(null);
        if (delay > 0) {
            mHandler.postDelayed(()-> animateZoomEnable(enable, animSlider, animLabel), delay);
        } else {
            animateZoomEnable(enable, animSlider, animLabel);
        }
    }

    /**
     * Collects the textures that need to change. Showing includes any that are hidden or not fully
     * opaque, with hidden ones starting at alpha 0; hiding includes only visible ones. One fade
     * then animates them all.
     */
    private void animateZoomEnable(final boolean enable, boolean animSlider, boolean animLabel) {
        if(Util.DEBUG) {
            Log.d(TAG, "animateZoomEnable enable: "
                    + enable + ", slider: " + animSlider + ", label: " + animLabel);
        }
        if (!(animSlider || animLabel)) {
            return;
        }
        final ArrayList<Texture> textureList = new ArrayList<>();

        if (enable) {
            // The 0.99 tolerance treats an almost-opaque texture as already shown.
            if (animSlider && (!mZoomSliderTexture.isVisible()
                    || mZoomSliderTexture.getAlpha() < 0.99f)) {

                textureList.add(mZoomSliderTexture);
                if (!mZoomSliderTexture.isVisible()) {
                    mZoomSliderTexture.setAlpha(0f);
                }
            }
            if (animLabel && mLabelTexture != null && (!mLabelTexture.isVisible()
                    || mLabelTexture.getAlpha() < 0.99f)) {
                textureList.add(mLabelTexture);
                if (!mLabelTexture.isVisible()) {
                    mLabelTexture.setAlpha(0f);
                }
            }
        } else {
            if (animSlider && mZoomSliderTexture.isVisible()) {
                textureList.add(mZoomSliderTexture);
            }
            if (animLabel && mLabelTexture != null && mLabelTexture.isVisible()) {
                textureList.add(mLabelTexture);
            }
        }
        // no texture, just return
        if (textureList.isEmpty()) {
            return;
        }

        Texture[] textures = new Texture[textureList.size()];
        textureList.toArray(textures);

        // cancel current animation if any
        if (mAnimationTracker.hasAnimation(ZOOM_ANIM_IDX)) {
            // Only one zoom fade may run in the slot, so the current one is cancelled.
            mAnimationTracker.cancelAnimation(ZOOM_ANIM_IDX);
        }

        FadeAnimation animation = new FadeAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Textures are made visible at the start so a fade-in can be seen, and
                        // rendering stays continuous during the fade.
                        if (textureList.contains(mZoomSliderTexture)) {
                            mZoomSliderTexture.setVisibility(true);
                        }
                        if (textureList.contains(mLabelTexture)) {
                            mLabelTexture.setVisibility(true);
                        }
                        mRenderer.requestRenderContinuously(ZoomComponent.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Fade-outs hide their textures at the end, and rendering goes back to
                        // dirty-only.
                        if (!enable) {
                            if (textureList.contains(mZoomSliderTexture)) {
                                mZoomSliderTexture.setVisibility(false);
                            }
                            if (textureList.contains(mLabelTexture)) {
                                mLabelTexture.setVisibility(false);
                            }
                        }
                        mRenderer.requestRenderWhenDirty(ZoomComponent.this);
                    }
                }, ZOOM_ANIM_DURATION, textureList.get(0).getAlpha(),
                        enable ? 1f : 0f, Animation.RepeatMode.REVERSE, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(textures, mOrientation);
        mAnimationTracker.addAnimation(animation, ZOOM_ANIM_IDX);
    }

    /**
     * Adds or removes this component as a zoom state machine listener.
     */
    private void registerSubFsmListeners(boolean listen, FsmContext eventContext) {
        ZoomStateMachine zoomFsm = (ZoomStateMachine)eventContext.getSubStateMachine(
                FsmContext.SubStateMachineType.ZOOM);
        if (listen) {
            zoomFsm.addStateListener(this);
        } else {
            zoomFsm.removeStateListener(this);
        }
    }

    /**
     * Coordinates have the origin at the view center: at width 1080 the left edge is -540, and the
     * layout offsets in dp are scaled by density.
     */
    public Vector3F getButtonPosition() {
        Vector3F buttonPosition= new Vector3F();
        buttonPosition.set(-(mViewSize.width / 2f) + LayoutManager.getCameraZoomX() * mDensity ,
                -mViewSize.height / 2f + LayoutManager.getCaptureBarY() * mDensity  , 0);
        return buttonPosition;
    }

    /**
     * Places the label by orientation, with a width-scaled offset: at width 720 the offset is 720
     * / 360 * 120 = 240. At 0 it sits that far above the modes slider top. At 90 and 270 it sits
     * inset from the right or left edge, halfway between the modes slider top and the top bar
     * bottom. At 180 it sits that far below the top bar bottom.
     */
    private Vector3F getLabelPosition() {
        float height = ModesSliderTexture.getTopYPosition(mDensity, mViewSize.height);
        float offset = (mViewSize.width / SPEC_SCREEN_WIDE) * LABEL_MARGIN_BOTTOM;
        float base = SettingTopBar.getBottomYPosition(mRenderer, mViewSize);

        float x;
        float y;
        switch (mOrientation) {
            case 90:
                x = mViewSize.width / 2f - offset;
                y = (height + base) / 2;
                break;

            case 180:
                y = base - offset;
                x = 0;
                break;

            case 270:
                x = -mViewSize.width / 2f + offset;
                y = (height + base) / 2;
                break;

            case 0:
            default:
                y = height +  offset;
                x = 0;
        }

        return new Vector3F(x, y, 0);
    }

    /**
     * Pulses only while the button is visible; every caller runs inside the button or after a
     * check that mButtonTexture exists.
     */
    private void hapticFeedback() {
        if (mButtonTexture.mVisible) {
            mRenderer.playHaptic(6);
        }
    }
}
