/*
 * Runs the five Pro-mode adjustment wheels (exposure compensation, ISO, shutter time, white
 * balance and manual focus) from camera state-machine events. stateChanged posts UI work that
 * shows every wheel or a single wheel, as chosen by the PRO_WHEEL bundle index, and hides them
 * when other states are entered. The get*Rotation methods turn the current SettingsManager values
 * into wheel angles between -mMarkDegree and +mMarkDegree. The wheel callbacks turn angles back
 * into values through the update* methods, which write through the shared mKey/mValue pair in
 * applyValue. mMarkDegree and mStartGap are set each time the wheel state is entered, and the
 * per-step interval fields are set by get*Rotation, so both must run before any angle is mapped
 * back to a value.
 */
package com.motorola.camera.ui;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.AbstractComponent;
import com.motorola.camera.ui.widgets.RotateImageView;
import com.motorola.camera.ui.widgets.RotateTextView;
import com.motorola.camera.ui.widgets.gl.textures.ProSideBarTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class used to make up the big wheels in the ProMode.
 */
public class ProSettingWheelUI extends AbstractComponent
        implements BigWheelSeekBarView.OnBigWheelBarChangeListener {
    /**
     * Log tag for the debug output, which is written only when Util.DEBUG is set.
     */
    private static final String TAG = ProSettingWheelUI.class.getSimpleName();

    /**
     * Key into the PRO_WHEEL bundle that stateChanged reads: 0 shows all wheels, and any other
     * value is the WHEEL_TYPE ordinal of the one wheel to show alone.
     */
    public static final String M_CLICK_INDEX = "Current_click_index";
    public static final String SPACE = " ";

    /**
     * Angle 0 serves two purposes: it is the default position of the exposure wheel, and it is the
     * orientation used in place of 180 when rotating.
     */
    private static final int DEFAULT_DEGREE = 0;

    /**
     * Scratch pair written by every update* method and then handed to applyValue. Because all
     * wheels share it, each update must set both fields before calling applyValue. A slot search
     * that matches nothing leaves mValue holding the previous update's value.
     */
    private SettingsManager.Key mKey;
    private Object mValue;
    /**
     * Root of the inflated wheel layout, brought to the front whenever the wheels are shown.
     */
    private RelativeLayout bigWheelRootLayout = null;

    /**
     * Views looked up once in initViewIfNeed after the view stub inflates; they stay null until
     * then, which is why several methods check them.
     */
    private BigWheelSeekBarView mBigWheelWB = null;
    private BigWheelSeekBarView mBigWheelISO = null;
    private BigWheelSeekBarView mBigWheelEXP = null;
    private BigWheelSeekBarView mBigWheelShutter = null;
    private BigWheelSeekBarView mBigWheelMF = null;
    /**
     * The white-balance flag has a text view and an image view; SettingViewInfo.mIsTextView
     * decides which one setVisible shows.
     */
    private RotateTextView mBigWheelWBFlag = null;
    private RotateImageView mBigWheelWBImageFlag = null;
    private RotateTextView mBigWheelISOFlag = null;
    private RotateTextView mBigWheelEXPFlag = null;
    private RotateTextView mBigWheelShutterFlag = null;
    private RotateImageView mBigWheelMFFlag = null;
    private RotateTextView mBigWheelMFTextFlag = null;
    private RotateImageView mBigWheelReset = null;
    private RotateImageView mBigWheelClose = null;

    /**
     * Half-span of every wheel. Angles run from -mMarkDegree (the start, or auto, end) to
     * +mMarkDegree. The value is copied from the MF wheel's start degrees each time the wheel
     * state is entered.
     */
    private int mMarkDegree;
    /**
     * Read from a dimension resource and used directly as an angle: the MF wheel and the Kelvin
     * white-balance wheel reserve this much at their start for the auto and start positions,
     * before the manual range begins.
     */
    private int mStartGap;
    /**
     * True while only one wheel is shown (mCurBigIndex is not 0). resetDefaultValue and
     * onBigWheelTouchUp branch on it.
     */
    private boolean mIsSingleShow = false;
    /**
     * True once the all-wheel view has been made visible, so that re-entering the state does not
     * re-show wheels. Cleared whenever the wheels are hidden or a single wheel is shown.
     */
    private boolean mIsFirstShow = false;
    /**
     * 0 means the all-wheel view; any other value is compared with WHEEL_TYPE ordinals to pick the
     * single wheel.
     */
    private int mCurBigIndex = 0;
    /**
     * Last MF and white-balance wheel angles, kept so that a non-manual mode can still place the
     * wheel inside the start gap. Both are reset to -mMarkDegree on entry, and the white-balance
     * one only when Kelvin is supported.
     */
    private int mChangeMFStep;
    private int mChangeWBStep;

    /**
     * Degrees per discrete value, recomputed by the matching get*Rotation method and read by the
     * update* and changeSettingFlag slot searches. For example, 5 ISO values with mMarkDegree 60
     * give 120 / 4 = 30 degrees per step.
     */
    private float mIntervalDegreeISO;
    private float mIntervalDegreeShutter;
    private float mIntervalDegreeWB;

    /**
     * Last auto white-balance colour temperature reported by the environment-info listener. It is
     * reset to 2300 each time the wheel state is entered with Kelvin support.
     */
    private int mCCT = 2300;

    /**
     * Used to post view updates to the main thread from the listener and from the camera-open
     * exit.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Extra downward shift, in dp, applied to the lowest wheel by getDiffScaleConsumption; the
     * smaller value is used on screens denser than the XHDPI scale.
     */
    private static final float MIN_SCALE_CONSUM = 6;
    private static final float MAX_SCALE_CONSUM = 11;

    /**
     * These indexes are our internal index for SeekBar.
     */
    public enum WHEEL_TYPE {
        /**
         * The order is relied on: ordinals are compared with mCurBigIndex, and resetSingleSideBar
         * indexes values() with it. ALL, at ordinal 0, stands for the all-wheel view and matches
         * no wheel.
         */
        ALL,
        EXP,
        ISO,
        SHUTTER,
        WB,
        MF,
    }

    /**
     * Maps each wheel type to its wheel and flag views. The map is built in initViewIfNeed and is
     * null before inflation. As a HashMap it iterates in no defined order, so the loops over it
     * must not depend on order.
     */
    private Map<WHEEL_TYPE, SettingViewInfo> mSettingViewsMap;

    private static final List<StateKey> sInflationStates;
    static {
        // States at which the base component inflates the view stub: entering the wheel state or
        // Pro photo idle.
        List<StateKey> list = new ArrayList<StateKey>();
        list.add(ProWheelStates.PRO_WHEEL_KEY);
        list.add(ProPhotoStates.PRO_PHOTO_IDLE_KEY);
        sInflationStates = Collections.unmodifiableList(list);
    }

    /**
     * Updates the white-balance flag with the colour temperature the environment sub-state machine
     * reports. It returns early when the bundle has no CCT key, when white balance is not auto, or
     * when the value equals the cached one. The view update itself is posted to the main thread.
     */
    private EnvInfoStateMachine.EnvInfoListener mEnvInfoListenerListener = (bundle) -> {
        if (!bundle.containsKey(CustomKeyHelper.AWB_CCT_KEY.getName())) {
            return;
        }
        if (!isAutoWhiteBalance()) {
            return;
        }
        int cct = bundle.getInt(CustomKeyHelper.AWB_CCT_KEY.getName());
        if (mCCT == cct) {
            return;
        }
        mCCT = cct;
        mHandler.post(() -> {
            // The wheel may not be inflated yet, and the text is only meaningful when the
            // white-balance wheel is supported and in Kelvin form.
            if (mBigWheelWB != null &&
                    isSettingSupported(WHEEL_TYPE.WB) &&
                    SettingsHelper.isKelvinSupported()) {
                if (mBigWheelWBFlag != null) {
                    mBigWheelWBFlag.setText(getWBItemString(mCCT));
                }
            }
        });
    };

    public ProSettingWheelUI(View view, EventListener mEventHandler) {
        super(view, mEventHandler);
    }

    /**
     * Every key whose entry or exit stateChanged reacts to, plus the app-closing keys that the
     * base class handles.
     */
    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        PhotoStates.PHOTO_IDLE_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        ProPhotoStates.PRO_PHOTO_IDLE_KEY,
                        ProWheelStates.PRO_WHEEL_KEY,
                        ProWheelStates.PRO_WHEEL_SWITCH_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        TopBarStates.TOP_BAR_IDLE_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The base class runs first, so view-stub inflation for sInflationStates has happened
        // before the posted work below uses the views.
        super.stateChanged(event);
        if (event.isEntering(ProWheelStates.PRO_WHEEL_KEY) ||
                event.isReentering(ProWheelStates.PRO_WHEEL_KEY) ||
                event.isEntering(ProWheelStates.PRO_WHEEL_SWITCH_KEY)) {
            // If the bundle is missing or has no index, the current index is kept, so re-entering
            // shows the same layout as before.
            int clickIndex = mCurBigIndex;
            Bundle bundle = event.getContext().getBundle(
                    FsmContext.BundleType.PRO_WHEEL);
            if (bundle != null) {
                clickIndex = bundle.getInt(M_CLICK_INDEX, mCurBigIndex);
            }
            final int tmpClickIndex = clickIndex;
            // Posted rather than run inline, so the inflated views can be read. mMarkDegree comes
            // from the MF wheel on the assumption that all wheels share the same span.
            CameraApp.getInstance().postRunnable(() -> {
                mCurBigIndex = tmpClickIndex;
                mMarkDegree = mBigWheelMF.getStartDegrees();

                Context context = CameraApp.getInstance();
                mStartGap = context.getResources().
                        getDimensionPixelSize(R.dimen.promode_wheel_step_spacing);
                // Put the remembered MF and white-balance steps back at the wheel start, so a
                // non-manual mode shows the wheel at its start position.
                mChangeMFStep = -mMarkDegree;
                if (SettingsHelper.isKelvinSupported()) {
                    mChangeWBStep = -mMarkDegree;
                }
                // animateShow belongs to the base component; showBigWheelViews then chooses the
                // all-wheel or single-wheel layout.
                animateShow();
                showBigWheelViews();
            });
            // The listener is added only on a fresh entry, not on re-entry or switch, and removed
            // on exit, so one entry adds it once.
            if (SettingsHelper.isKelvinSupported() &&
                    event.isEntering(ProWheelStates.PRO_WHEEL_KEY)) {
                mCCT = 2300;
                event.getContext().getSubStateMachine(
                        FsmContext.SubStateMachineType.ENV_INFO).addStateListener(
                        mEnvInfoListenerListener);
            }
        } else if (event.isExiting(ProWheelStates.PRO_WHEEL_KEY)) {
            CameraApp.getInstance().postRunnable(() -> {
                mIsFirstShow = false;
                setAllBigWheelVisibility(View.INVISIBLE);
                if (mBigWheelClose != null) {
                    mBigWheelClose.setVisibility(View.INVISIBLE);
                }
                mIsSingleShow = false;
                showResetButton();
            });
            if (SettingsHelper.isKelvinSupported()) {
                event.getContext().getSubStateMachine(
                        FsmContext.SubStateMachineType.ENV_INFO).removeStateListener(
                        mEnvInfoListenerListener);
            }
        } else if (event.isEntering(ProPhotoStates.PRO_PHOTO_IDLE_KEY) ||
                event.isEntering(ProPhotoStates.PRO_PHOTO_KEY)) {
            CameraApp.getInstance().postRunnable(() -> {
                mIsSingleShow = false;
                showResetButton();
            });
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY) ||
                event.isEntering(ErrorState.ERROR_KEY) ||
                event.isEntering(GalleryStates.GALLERY_OPENING_KEY) ||
                event.isEntering(MultiShotStates.MULTI_SHOT_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPEN_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY) ||
                event.isEntering(TopBarStates.TOP_BAR_IDLE_KEY)) {
            CameraApp.getInstance().postRunnable(() -> {
                mIsFirstShow = false;
                if (mBigWheelISO != null) {
                    mBigWheelISO.clearISOMark();
                }
                if (mBigWheelShutter != null) {
                    mBigWheelShutter.clearShutterMark();
                }
                setAllBigWheelVisibility(View.INVISIBLE);
                if (mBigWheelClose != null) {
                    mBigWheelClose.setVisibility(View.INVISIBLE);
                }
                if (mBigWheelReset != null) {
                    mBigWheelReset.setVisibility(View.INVISIBLE);
                }
            });
        } else if (event.isExiting(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)) {
            if (mSettingViewsMap == null) {
                return;
            }
            SettingViewInfo info = mSettingViewsMap.get(WHEEL_TYPE.WB);
            if (info == null) {
                return;
            }
            mHandler.post(() -> {
                if (SettingsHelper.isKelvinSupported()) {
                    if (info.mImageView != null) {
                        info.mImageView.setVisibility(View.INVISIBLE);
                        info.mImageView = null;
                    }
                } else {
                    if (info.mImageView == null) {
                        info.mImageView = mBigWheelWBImageFlag;
                    }
                }
            });
        }
    }

    /**
     * Hides unsupported wheels, raises the panel, then builds either the all-wheel view (index 0)
     * or the single-wheel view.
     */
    private void showBigWheelViews() {
        hideUnSupportedBigWheel();
        showProModePanel();
        if (mCurBigIndex == 0) {
            rotationView();
            updateSettingFlag();
            // Wheels are made visible only the first time; later entries keep the visibility left
            // by touch handling.
            if (!mIsFirstShow) {
                mIsSingleShow = false;
                setAllBigWheelVisibility(View.VISIBLE);
                mIsFirstShow = true;
            }
            showResetButton();
            // The close button exists only in the all-wheel view and is hidden in the single-wheel
            // view.
            mBigWheelClose.setVisibility(View.VISIBLE);
        } else {
            mIsFirstShow = false;
            mIsSingleShow = true;
            updateSettingFlag();
            showSingleBigWheel();
            mBigWheelClose.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void inflateViewStub() {
        // Setting mViewStub to null marks the view as inflated; rotate checks this before touching
        // the reset button.
        mParentView = mViewStub.inflate();
        mViewStub = null;
        initViewIfNeed();
        updateLayout();
    }

    @Override
    protected List<StateKey> viewStubInflationStates() {
        return sInflationStates;
    }

    @Override
    public void rotate(int newOrientation) {
        // An orientation of 180 is replaced by 0 so the views are never drawn upside down; 90 and
        // 270 pass through unchanged.
        int realOrientation = (180 == newOrientation) ? DEFAULT_DEGREE : newOrientation;
        super.rotate(realOrientation);

        // Before inflation the reset button does not exist yet.
        if (mViewStub != null) {
            return;
        }
        mBigWheelReset.setOrientation(
                ((180 == newOrientation) ? DEFAULT_DEGREE : mOrientation));
    }

    /**
     * Pins every flag, text and image alike, to orientation 0 after inflation.
     */
    private void updateLayout() {
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator
                = mSettingViewsMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            SettingViewInfo info = next.getValue();
            RotateImageView imageView = info.mImageView;
            RotateTextView textView = info.mTextView;
            if (imageView != null) {
                imageView.setOrientation(0);
            }

            if (textView != null) {
                textView.setOrientation(0);
            }
        }
    }

    private void showProModePanel() {
        if (bigWheelRootLayout != null) {
            bigWheelRootLayout.bringToFront();
        }
    }

    /**
     * Hides every wheel whose setting the current camera does not support, together with its
     * flags.
     */
    private void hideUnSupportedBigWheel() {
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator =
                mSettingViewsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            WHEEL_TYPE key = next.getKey();
            if (!isSettingSupported(key)) {
                SettingViewInfo info = next.getValue();
                info.setInvisible();
            }
        }
    }

    /**
     * Refreshes every flag from the angle of its current setting value. Because getRotation runs
     * get*Rotation, this also recomputes the per-step interval fields that the flag slot searches
     * use.
     */
    private void updateSettingFlag() {
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator = mSettingViewsMap.entrySet().
                iterator();
        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            BigWheelSeekBarView view = next.getValue().mBigWheel;
            changeSettingFlag(view, getRotation(next.getKey()));
        }
    }

    /**
     * Dispatches to the per-setting angle calculation; ALL has no wheel and yields 0.
     */
    private float getRotation(WHEEL_TYPE type) {
        float degrees = 0;
        switch (type) {
            case EXP:
                degrees = getExposureRotation();
                break;
            case ISO:
                degrees = getISORotation();
                break;
            case SHUTTER:
                degrees = getShutterRotation();
                break;
            case WB:
                degrees = getWBRotation();
                break;
            case MF:
                degrees = getMFRotation();
                break;
            default:
                break;
        }
        return degrees;
    }

    /**
     * Only INVISIBLE and VISIBLE are handled, and any other value changes nothing. VISIBLE still
     * hides the wheels of unsupported settings.
     */
    private void setAllBigWheelVisibility(int visibility) {
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator =
                mSettingViewsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            SettingViewInfo info = next.getValue();
            if (visibility == View.INVISIBLE) {
                info.setInvisible();
            } else if (visibility == View.VISIBLE) {
                WHEEL_TYPE type = next.getKey();
                if (isSettingSupported(type)) {
                    info.setVisible();
                } else {
                    info.setInvisible();
                }
            }
        }
    }

    /**
     * This method displays the large wheel control of a single wheel
     * and identifies its current mode.
     */
    private void showSingleBigWheel() {
        // Shows only the wheel whose ordinal equals mCurBigIndex, and only if it is supported; for
        // example, index 2 selects ISO. Every other wheel is hidden.
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator
                = mSettingViewsMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            SettingViewInfo info = next.getValue();
            WHEEL_TYPE key = next.getKey();

            if ((mCurBigIndex == key.ordinal()) && isSettingSupported(key)) {
                info.setVisible();
                // Sets the wheel to its current setting's angle. The reset button then reflects
                // only this one wheel.
                info.mBigWheel.rotationBarView(getRotation(key));
                mBigWheelReset.setVisibility(
                        verifyDefaultValue(info.getId()) ? View.INVISIBLE : View.VISIBLE);
            } else {
                info.setInvisible();
            }
        }
    }

    /**
     * This method determines whether the Reset button should be hidden or displayed
     */
    private void showResetButton() {
        // Stays INVISIBLE only if every supported wheel sits at its default. The loop stops at the
        // first wheel that is not at its default.
        if (mSettingViewsMap == null) {
            return;
        }
        boolean isDefault = true;
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator
                = mSettingViewsMap.entrySet().iterator();
        while (isDefault && iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            SettingViewInfo info = next.getValue();
            if (isSettingSupported(next.getKey())) {
                isDefault = verifyDefaultValue(info.getId());
            }
        }
        mBigWheelReset.setVisibility(isDefault ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * This method checks whether a wheel is at its default position
     * @param id Seekbar viewid
     * @return True/false
     */
    private boolean verifyDefaultValue(int id) {
        // Default positions: the exposure wheel at angle 0, and all other wheels at -mMarkDegree.
        // Unsupported wheels and unknown ids count as default. Exposure, white balance and MF
        // compare rounded angles, so 59.6 counts as 60. ISO and shutter compare the exact float.
        boolean isDefaultValueWheel = true;
        switch (id) {
            case R.id.cameraSettingBigWheelExposure:
                if (!(isSettingSupported(WHEEL_TYPE.EXP))) {
                    isDefaultValueWheel = true;
                    break;
                }
                if (Math.round(getExposureRotation()) != DEFAULT_DEGREE) {
                    isDefaultValueWheel = false;
                }
                break;
            case R.id.cameraSettingBigWheelISO:
                if (!isSettingSupported(WHEEL_TYPE.ISO)) {
                    isDefaultValueWheel = true;
                    break;
                }
                if (getISORotation() != -mMarkDegree) {
                    isDefaultValueWheel = false;
                    break;
                }
                break;
            case R.id.cameraSettingBigWheelShutter:
                if (!isSettingSupported(WHEEL_TYPE.SHUTTER)) {
                    isDefaultValueWheel = true;
                    break;
                }
                if (getShutterRotation() != -mMarkDegree) {
                    isDefaultValueWheel = false;
                    break;
                }
                break;
            case R.id.cameraSettingBigWheelWB:
                if (!isSettingSupported(WHEEL_TYPE.WB)) {
                    isDefaultValueWheel = true;
                    break;
                }
                if (Math.round(getWBRotation()) != -mMarkDegree) {
                    isDefaultValueWheel = false;
                }
                break;
            case R.id.cameraSettingBigWheelMF:
                if (!isSettingSupported(WHEEL_TYPE.MF)) {
                    isDefaultValueWheel = true;
                    break;
                }
                if (Math.round(getMFRotation()) != -mMarkDegree) {
                    isDefaultValueWheel = false;
                }
                break;
            default:
                break;
        }
        return isDefaultValueWheel;
    }

    /**
     * Sets each supported wheel to the angle of its current setting value; used in the all-wheel
     * view.
     */
    private void rotationView() {
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator
                = mSettingViewsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            BigWheelSeekBarView view = next.getValue().mBigWheel;
            if (isSettingSupported(next.getKey()) && view != null) {
                view.rotationBarView(getRotation(next.getKey()));
            }
        }
    }

    /**
     * In manual focus mode, maps the focus distance linearly onto the manual part of the wheel.
     * Otherwise, it keeps the remembered step only when that step lies past the middle of the
     * start gap; if not, or if the lens reports no minimum focus distance, it returns the start.
     * Example with mMarkDegree 60, mStartGap 20 and maxFocus 10: value 10 gives -40, value 5 gives
     * 10, value 0 gives 60.
     */
    private float getMFRotation() {
        float degrees = 0;
        Setting currentFocusValueSetting = SettingsManager.get(SettingsManager.MANUAL_FOCUS);
        Setting currentFocusModeSetting = SettingsManager.get(SettingsManager.FOCUS_MODE);
        final float currentFocusValue = (Float)currentFocusValueSetting.getValue();
        final int currentFocusMode = (Integer)currentFocusModeSetting.getValue();

        if (Util.DEBUG) {
            Log.d(TAG, "focusMode: " + currentFocusMode
                    +",currentMF = " + currentFocusValue);
        }
        final Float maxFocus = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // The middle of the start gap; with mMarkDegree 60 and mStartGap 20 this is -50.
        int minGap = -mMarkDegree + mStartGap / 2;
        if (maxFocus != null){
            if (currentFocusMode == SettingsManager.FOCUS_MODE_MANUAL) {
                float interval = 2 * mMarkDegree - mStartGap;
                degrees = ((maxFocus - currentFocusValue) * interval /(maxFocus - 0)) -
                        mMarkDegree + mStartGap;
            } else if(mChangeMFStep > minGap) {
                degrees = mChangeMFStep;
            } else {
                degrees = -mMarkDegree;
            }
        } else {
            degrees = -mMarkDegree;
        }

        return degrees;
    }

    /**
     * MF zones are only computed when continuous autofocus is supported.
     */
    private boolean isContainsConFocusMode() {
        return SettingsHelper.isCAFSupported();
    }

    /**
     * Spaces the allowed exposure times evenly across the wheel; Math.max keeps a one-value list
     * from dividing by zero. With 5 values and mMarkDegree 60, index 3 gives 30 * 3 - 60 = 30. A
     * value missing from the list gives index -1, one step below -mMarkDegree.
     */
    private float getShutterRotation() {
        final String cameraId = SettingsManager.getCurrentCameraId();
        Setting currentExposureTimesetting = SettingsManager.get(SettingsManager.EXPOSURE_TIME);
        final Long exposureTimevalue = (Long)currentExposureTimesetting.getValue();
        final List<?> propVals = currentExposureTimesetting.
                getAllowedSupportedValues(cameraId);
        mIntervalDegreeShutter = 2.0f * mMarkDegree / Math.max(1.0f, propVals.size() - 1.0f);
        return mIntervalDegreeShutter * (propVals.indexOf(exposureTimevalue)) - mMarkDegree;
    }

    /**
     * Same even spacing as the shutter, over the allowed ISO values. The divisor is an int clamped
     * to at least 1.
     */
    private float getISORotation() {
        final String cameraId = SettingsManager.getCurrentCameraId();
        Setting currentISOsetting = SettingsManager.get(SettingsManager.ISO);
        final int isovalue = (Integer)currentISOsetting.getValue();
        final List<?> propVals = currentISOsetting.getAllowedSupportedValues(cameraId);
        mIntervalDegreeISO = 2.0f * mMarkDegree / Math.max(1, propVals.size() - 1);
        return mIntervalDegreeISO * (propVals.indexOf(isovalue)) - mMarkDegree;
    }

    /**
     * With Kelvin support, a white-balance mode other than 0 places the wheel in the start gap
     * (the remembered step if it lies past the gap's middle, otherwise the start). Mode 0 maps the
     * Kelvin value onto the manual range with integer arithmetic. Without Kelvin support, the
     * allowed modes are spaced evenly across the wheel.
     */
    private float getWBRotation() {
        if (SettingsHelper.isKelvinSupported()) {
            Setting wbTemp = SettingsManager.get(SettingsManager.WHITE_BALANCE_KELVIN);
            Setting wb = SettingsManager.get(SettingsManager.WHITE_BALANCE);
            int currentKelvin = (Integer)wbTemp.getValue();
            int wbMode = (Integer)wb.getValue();
            if (Util.DEBUG) {
                Log.d(TAG, "wbMode: " + wbMode +
                    ",currentKelvin = " + currentKelvin);
            }
            int startDegree = -mMarkDegree + mStartGap;
            int middleStartDegree = (-mMarkDegree + startDegree) / 2;
            int degreeRange = 2 * mMarkDegree - mStartGap;
            if (wbMode != 0) {
                // Example with mMarkDegree 60 and mStartGap 20: startDegree -40 and
                // middleStartDegree -50, so a remembered step of -45 is kept and -55 falls back to
                // -60.
                if (mChangeWBStep > middleStartDegree) {
                    return mChangeWBStep;
                } else {
                    return -mMarkDegree;
                }
            }
            // Raises the remembered step to the start of the manual range, so that a later
            // non-zero mode sees a step past the middle.
            if (mChangeWBStep < startDegree) {
                mChangeWBStep = startDegree;
            }
            // Kelvin 2300..7500 is spread over the wheel part after the start gap.
            return (currentKelvin - 2300) * degreeRange / 5200 + startDegree;
        } else {
            final String cameraId = SettingsManager.getCurrentCameraId();
            Setting currentWBsetting = SettingsManager.get(SettingsManager.WHITE_BALANCE);
            final int currentWBvalue = (Integer)currentWBsetting.getValue();
            final List<?> propVals = currentWBsetting.getAllowedSupportedValues(cameraId);
            mIntervalDegreeWB = 2.0f * mMarkDegree / (propVals.size() - 1);
            return mIntervalDegreeWB * propVals.indexOf(currentWBvalue) - mMarkDegree;
        }
    }

    /**
     * Spreads the compensation index range linearly over the wheel. With a range of -12..12 and
     * mMarkDegree 60, each step is 5 degrees, so index 0 sits at 0 and index 4 at 20. Math.max
     * guards a range whose ends are equal.
     */
    private float getExposureRotation() {
        Setting exposureCompSetting = SettingsManager.get(SettingsManager.AE_COMPENSATION);
        final int currentExposureCompensation = (Integer)exposureCompSetting.getValue();
        final Range<Integer> exposureCompensationRange =
                SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        final float intervalDegree = 2.0f * mMarkDegree /
                Math.max(1.0f, exposureCompensationRange.getUpper().intValue() -
                exposureCompensationRange.getLower().intValue());
        return -mMarkDegree + intervalDegree * (currentExposureCompensation -
                exposureCompensationRange.getLower().intValue());
    }

    /**
     * Looks each view up only while it is still null, but re-registers the listeners and rebuilds
     * mSettingViewsMap on every call.
     */
    private void initViewIfNeed() {
        if (bigWheelRootLayout == null) {
            bigWheelRootLayout = (RelativeLayout) mParentView.findViewById(
                    R.id.camera_setting_big_wheel_root_layout);
        }
        if(mBigWheelEXP == null) {
            mBigWheelEXP = (BigWheelSeekBarView) mParentView.findViewById(
                    R.id.cameraSettingBigWheelExposure);
        }
        mBigWheelEXP.setOnBigWheelBarChangeListener(this);

        if (mBigWheelISO == null) {
            mBigWheelISO = (BigWheelSeekBarView) mParentView.findViewById(
                    R.id.cameraSettingBigWheelISO);
        }
        mBigWheelISO.setOnBigWheelBarChangeListener(this);

        if (mBigWheelShutter == null) {
            mBigWheelShutter = (BigWheelSeekBarView) mParentView.findViewById(
                    R.id.cameraSettingBigWheelShutter);
        }
        mBigWheelShutter.setOnBigWheelBarChangeListener(this);

        if (mBigWheelWB == null) {
            mBigWheelWB = (BigWheelSeekBarView) mParentView.findViewById(
                    R.id.cameraSettingBigWheelWB);
        }
        mBigWheelWB.setOnBigWheelBarChangeListener(this);

        if (mBigWheelMF == null) {
            mBigWheelMF = (BigWheelSeekBarView) mParentView.findViewById(
                    R.id.cameraSettingBigWheelMF);
        }
        mBigWheelMF.setOnBigWheelBarChangeListener(this);

        if (mBigWheelEXPFlag == null) {
            mBigWheelEXPFlag = (RotateTextView) mParentView.findViewById(
                    R.id.camera_bigwheel_exposure_flag);
        }

        if (mBigWheelISOFlag == null) {
            mBigWheelISOFlag = (RotateTextView) mParentView.findViewById(
                    R.id.camera_bigwheel_iso_flag);
        }

        if (mBigWheelShutterFlag == null) {
            mBigWheelShutterFlag = (RotateTextView) mParentView.findViewById(
                    R.id.camera_bigwheel_shutter_flag);
        }

        if (mBigWheelWBFlag == null) {
            mBigWheelWBFlag = (RotateTextView) mParentView.findViewById(
                    R.id.camera_bigwheel_whitebalance);
        }

        if (mBigWheelWBImageFlag == null) {
            mBigWheelWBImageFlag = (RotateImageView) mParentView.findViewById(
                    R.id.camera_bigwheel_whitebalance_image);
        }

        if (mBigWheelMFFlag == null) {
            mBigWheelMFFlag = (RotateImageView) mParentView.findViewById(
                    R.id.camera_bigwheel_mf_flag);
        }

        if (mBigWheelMFTextFlag == null) {
            mBigWheelMFTextFlag = (RotateTextView) mParentView.findViewById(
                    R.id.camera_bigwheel_mf_flag_text);
        }

        if (mBigWheelReset == null) {
            mBigWheelReset = (RotateImageView) mParentView.findViewById(R.id.bigWheelReset);
        }
        mBigWheelReset.setOnClickListener((view) -> {
            onResetClick(view);
        });

        if (mBigWheelClose == null) {
            mBigWheelClose = (RotateImageView) mParentView.findViewById(R.id.bigWheelClose);
        }
        mBigWheelClose.setOnClickListener((view) -> {
            onCloseClick(view);
        });

        mSettingViewsMap = new HashMap<WHEEL_TYPE, SettingViewInfo>();
        mSettingViewsMap.put(WHEEL_TYPE.MF, new SettingViewInfo(mBigWheelMF,
                mBigWheelMFTextFlag, mBigWheelMFFlag));
        mSettingViewsMap.put(WHEEL_TYPE.SHUTTER, new SettingViewInfo(mBigWheelShutter,
                mBigWheelShutterFlag, null));
        mSettingViewsMap.put(WHEEL_TYPE.EXP, new SettingViewInfo(mBigWheelEXP,
                mBigWheelEXPFlag, null));
        mSettingViewsMap.put(WHEEL_TYPE.ISO, new SettingViewInfo(mBigWheelISO,
                mBigWheelISOFlag, null));
        // With Kelvin support, the white-balance entry gets no image flag, so setVisible and
        // setInvisible only toggle its text flag.
        if (SettingsHelper.isKelvinSupported()) {
            mSettingViewsMap.put(WHEEL_TYPE.WB, new SettingViewInfo(mBigWheelWB,
                    mBigWheelWBFlag, null));
        } else {
            mSettingViewsMap.put(WHEEL_TYPE.WB, new SettingViewInfo(mBigWheelWB,
                    mBigWheelWBFlag, mBigWheelWBImageFlag));
        }
    }

    @Override
    protected void updateViewStub() {
        if (Util.DEBUG) {
            Log.d(TAG, "updateView");
        }
        // Places the reset and close buttons level with the Pro bar, then stacks the wheels upward
        // from them: EXP lowest, then ISO, shutter, white balance and MF, each getWheelSpacing
        // higher. shift turns the bar's screen Y into parent coordinates. Example: bar Y 100 dp at
        // density 3 is 300 px; with no shift and a 60 px button, the bottom margin is 270.
        int resetHeight =
                mBigWheelReset.getDrawable().getIntrinsicHeight();
        float shift = CameraApp.getInstance().getRawSize().y -
                mParentView.getHeight();
        int bottomMargin = (int) (LayoutManager.getProModeBarY() *
                LayoutManager.getDisplayDensity() - shift -
                resetHeight / 2);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)mBigWheelReset.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.setMarginStart(ProSideBarTexture.SLIDER_MARGIN_X);
        mBigWheelReset.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams)mBigWheelClose.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.setMarginEnd(ProSideBarTexture.SLIDER_MARGIN_X);
        mBigWheelClose.setLayoutParams(layoutParams);

        // The first wheel starts above the buttons by the button height plus the bar spacing, less
        // the density-dependent consumption.
        bottomMargin = bottomMargin + resetHeight + getWheelBottomSpacing() -
                getDiffScaleConsumption();
        layoutParams = (RelativeLayout.LayoutParams)mBigWheelEXP.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        mBigWheelEXP.setLayoutParams(layoutParams);

        bottomMargin = bottomMargin + getWheelSpacing();
        layoutParams = (RelativeLayout.LayoutParams)mBigWheelISO.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        mBigWheelISO.setLayoutParams(layoutParams);

        bottomMargin = bottomMargin + getWheelSpacing();
        layoutParams = (RelativeLayout.LayoutParams)mBigWheelShutter.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        mBigWheelShutter.setLayoutParams(layoutParams);

        bottomMargin = bottomMargin + getWheelSpacing();
        layoutParams = (RelativeLayout.LayoutParams)mBigWheelWB.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        mBigWheelWB.setLayoutParams(layoutParams);

        bottomMargin = bottomMargin + getWheelSpacing();
        layoutParams = (RelativeLayout.LayoutParams)mBigWheelMF.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        mBigWheelMF.setLayoutParams(layoutParams);
    }

    /**
     * A hidden reset button ignores clicks. After resetting, updateWheel plays the wheel sound and
     * dispatches the update trigger.
     */
    private void onResetClick(View parent) {
        if (parent.getVisibility() != View.VISIBLE) {
            return;
        }
        resetDefaultValue();
        updateWheel();
    }

    private void onCloseClick(View parent) {
        // Single mode ends here; the close trigger itself leaves the wheel state, and stateChanged
        // hides the views on that exit.
        mIsSingleShow = false;
        mEventHandler.dispatchEvent(new Trigger(Trigger.Event.PRO_WHEEL_CLOSE));
    }

    /**
     * This method is the operation of button reset
     */
    private void resetExp() {
        // Exp.
        if (mBigWheelEXP != null) {
            // Angle 0 is the exposure default, and the compensation index is derived from that
            // angle, not set directly. The flag shows "0.0".
            mBigWheelEXP.rotationBarView(0);
            updateExposureComp(0.0f);
        }
        if (mBigWheelEXPFlag != null) {
            mBigWheelEXPFlag.setText(getExposureCompString(0.0f));
        }
    }
    private void resetISO() {
        // ISO.
        if (mBigWheelISO != null) {
            // -mMarkDegree falls in the slot of the first allowed ISO value. The flag then shows
            // the auto string rather than that value's own string.
            mBigWheelISO.rotationBarView(-mMarkDegree);
            updateISO(-mMarkDegree);
        }
        if (mBigWheelISOFlag != null) {
            mBigWheelISOFlag.setText(CameraApp.getInstance().getString(R.string.pro_side_bar_auto));
        }
    }

    private void resetShutterSpeed() {
        // Shutter.
        if (mBigWheelShutter != null) {
            // As for ISO: the start angle selects the first allowed exposure time, and the flag
            // reads auto.
            mBigWheelShutter.rotationBarView(-mMarkDegree);
            updateExposureTime(-mMarkDegree);
        }
        if (mBigWheelShutterFlag != null) {
            mBigWheelShutterFlag.setText(
                    CameraApp.getInstance().getString(R.string.pro_side_bar_auto));
        }
    }

    private void resetMF() {
        // MF
        if (isSettingSupported(WHEEL_TYPE.MF)) {
            if (mBigWheelMF != null) {
                mBigWheelMF.rotationBarView(-mMarkDegree);
                updateMF(-mMarkDegree);
            }
            boolean isVisible = false;
            if (mBigWheelMFFlag != null &&
                    mBigWheelMFFlag.getVisibility() == View.VISIBLE) {
                mBigWheelMFFlag.setVisibility(View.INVISIBLE);
                isVisible = true;
            }
            if (mBigWheelMFTextFlag != null) {
                if (isVisible) {
                    mBigWheelMFTextFlag.setVisibility(View.VISIBLE);
                }
                mBigWheelMFTextFlag.setText(R.string.pro_side_bar_auto);
            }
        }
    }

    private void resetWB() {
        // WB
        if (mBigWheelWB != null) {
            // updateWhiteBalance at -mMarkDegree selects the default mode in the Kelvin case, or
            // the first allowed mode otherwise.
            mBigWheelWB.rotationBarView(-mMarkDegree);
            updateWhiteBalance(-mMarkDegree);
        }
        if (SettingsHelper.isKelvinSupported()) {
            if (mBigWheelWBFlag != null) {
                mBigWheelWBFlag.setText(
                        CameraApp.getInstance().getString(R.string.pro_side_bar_auto));
            }
        } else {
            // Without Kelvin support the flag may be an icon, so it is swapped back to text before
            // showing auto.
            boolean isVisible = false;
            if (mBigWheelWBImageFlag != null &&
                    mBigWheelWBImageFlag.getVisibility() == View.VISIBLE) {
                mBigWheelWBImageFlag.setVisibility(View.INVISIBLE);
                isVisible = true;
            }
            if (mBigWheelWBFlag != null) {
                if (isVisible) {
                    mBigWheelWBFlag.setVisibility(View.VISIBLE);
                }
                mBigWheelWBFlag.setText(R.string.pro_side_bar_auto);
            }
        }
    }

    /**
     * This method is the operation of button reset
     */
    private void resetDefaultValue() {
        // In single mode only the wheel on screen is reset; otherwise all five are. The reset
        // button is hidden in both cases.
        if (mIsSingleShow) {
            resetSingleSideBar();
        } else {
            resetExp();
            resetISO();
            resetShutterSpeed();
            resetMF();
            resetWB();
        }
        if (mBigWheelReset != null) {
            mBigWheelReset.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This method is responsible for resetting the current operating
     * one-side big wheel to its default state
     */
    private void resetSingleSideBar() {
        // mCurBigIndex must be a valid WHEEL_TYPE ordinal; ALL (0) falls to the default case and
        // resets nothing.
        WHEEL_TYPE currentIndex = WHEEL_TYPE.values()[mCurBigIndex];
        switch (currentIndex) {
            case EXP:
                resetExp();
                break;
            case ISO:
                resetISO();
                break;
            case SHUTTER:
                resetShutterSpeed();
                break;
            case WB:
                resetWB();
                break;
            case MF:
                resetMF();
                break;
            default:
                break;
        }
    }

    /**
     * Each allowed value i owns the half-open slot [middle - interval/2, middle + interval/2)
     * around -mMarkDegree + interval * i. With interval 30 and mMarkDegree 60, angle 20 falls in
     * [15, 45) and selects index 3. The value is applied even when unchanged; the result only
     * reports whether it changed.
     */
    private boolean updateExposureTime(float exposureTimeRotation) {
        boolean valueChanged = false;
        mKey = SettingsManager.EXPOSURE_TIME;

        final String cameraId = SettingsManager.getCurrentCameraId();
        Setting currentExpTimesetting = SettingsManager.get(
                SettingsManager.EXPOSURE_TIME);
        final List<?> propVals = currentExpTimesetting.getAllowedSupportedValues(cameraId);
        for (int i = 0; i < propVals.size(); i++) {
            float middle = -mMarkDegree + mIntervalDegreeShutter * i;
            float start = middle - mIntervalDegreeShutter / 2f;
            float end = middle + mIntervalDegreeShutter / 2f;
            if (exposureTimeRotation >= start && exposureTimeRotation < end) {
                mValue = propVals.get(i);
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "before: " + currentExpTimesetting.getValue());
        }

        if (!Objects.equals(currentExpTimesetting.getValue(), mValue)){
            valueChanged = true;
        }

        applyValue();
        return valueChanged;
    }

    /**
     * Also records the angle as the remembered MF step. With continuous autofocus, the wheel has
     * three zones: at or past startDegree is manual, at or below the gap middle is the default
     * focus mode with value 0.0, and between the two is manual at maxFocus. Without continuous
     * autofocus, the focus mode is always set to its default.
     */
    private boolean updateMF(int currentProgress) {
        int startDegree;
        int middleDegree;
        int tmpProgress;
        boolean valueChanged = false;

        mChangeMFStep = currentProgress;
        mKey = SettingsManager.MANUAL_FOCUS;
        Setting currentFocusMode = SettingsManager.get(SettingsManager.FOCUS_MODE);
        Setting currentMFsetting = SettingsManager.get(SettingsManager.MANUAL_FOCUS);
        final float maxFocus = SettingsManager.getCameraCharacteristic(CameraCharacteristics.
                LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        final float minFocus = 0;

        startDegree = -mMarkDegree + mStartGap;
        middleDegree = -mMarkDegree + mStartGap / 2;

        float currentFocusValue = (Float)currentMFsetting.getValue();
        int focusMode = (Integer)currentFocusMode.getValue();
        if (Util.DEBUG) {
            Log.d(TAG, "before FocusValue: " + currentFocusValue +
                    " FocusMode: " + focusMode);
        }
        if (isContainsConFocusMode()) {
            if (currentProgress != -mMarkDegree && currentProgress >= startDegree) {
                SettingsManager.set(SettingsManager.FOCUS_MODE, SettingsManager.FOCUS_MODE_MANUAL);
                float interval = 2 * mMarkDegree - mStartGap;
                tmpProgress = currentProgress + mMarkDegree - mStartGap;
                // Inverse of getMFRotation. With mMarkDegree 60, mStartGap 20 and maxFocus 10,
                // progress 10 gives tmpProgress 50 and focus 10 - 10 * 50 / 100 = 5.0, rounded
                // half-up to one decimal.
                float realfocusValue = maxFocus - (maxFocus - minFocus) * tmpProgress / interval;
                mValue = new BigDecimal(realfocusValue).setScale(1,
                        BigDecimal.ROUND_HALF_UP).floatValue();
            } else if (currentProgress <= middleDegree) {
                mValue = 0.0f;
                SettingsManager.set(SettingsManager.FOCUS_MODE,
                        (Integer)currentFocusMode.getDefaultValue());
            } else {
                mValue = maxFocus;
                SettingsManager.set(SettingsManager.FOCUS_MODE, SettingsManager.FOCUS_MODE_MANUAL);
            }
        } else {
            SettingsManager.set(SettingsManager.FOCUS_MODE,
                    (Integer)currentFocusMode.getDefaultValue());
        }

        if ((float)mValue != currentFocusValue) {
            valueChanged = true;
        }
        applyValue();
        // Reports a change when either the focus value or the focus mode moved.
        return valueChanged || focusMode != (Integer)currentFocusMode.getValue();
    }

    /**
     * Converts the angle to a compensation index and writes it to both AE_COMPENSATION and
     * AE_COMPENSATION_PRO, reusing mKey in between.
     */
    private synchronized boolean updateExposureComp(float exposureCompRotation) {
        boolean valueChanged = false;
        mKey = SettingsManager.AE_COMPENSATION;
        Setting currentExpComp = SettingsManager.get(mKey);
        mValue = getExposureCompIndexFromWheelPos(exposureCompRotation);

        if (Util.DEBUG) {
            Log.d(TAG, "before: " + currentExpComp.getValue());
        }

        if (currentExpComp.getValue() != mValue){
            valueChanged = true;
        }

        applyValue();
        mKey = SettingsManager.AE_COMPENSATION_PRO;
        applyValue();
        return valueChanged;
    }

    /**
     * With Kelvin support, angles in the manual range set white-balance mode 0 and a Kelvin value;
     * angles in the start gap set the mode to its default (at or below the middle) or to 0, and
     * write no Kelvin value. Without Kelvin support, the allowed modes are chosen by the same slot
     * search as ISO.
     */
    private boolean updateWhiteBalance(int currentProgress) {
        int startDegree;
        int middleDegree;
        int tmpProgress;
        boolean valueChanged = false;
        int wb = 0;
        boolean isKelvin = SettingsHelper.isKelvinSupported();
        if (isKelvin) {
            mChangeWBStep = currentProgress;
            mKey = SettingsManager.WHITE_BALANCE_KELVIN;
            Setting currentWBsetting = SettingsManager.get(SettingsManager.WHITE_BALANCE);
            Setting currentWBTemp = SettingsManager.get(mKey);
            startDegree = -mMarkDegree + mStartGap;
            middleDegree = (-mMarkDegree + startDegree) / 2;
            int currentKelvin = (Integer)currentWBTemp.getValue();
            wb = (Integer)currentWBsetting.getValue();
            if (Util.DEBUG) {
                Log.d(TAG, "before kelvinValue: " + currentKelvin +
                        " wbMode: " + wb);
            }

            if (currentProgress != -mMarkDegree && currentProgress >= startDegree) {
                SettingsManager.set(SettingsManager.WHITE_BALANCE, 0);
                tmpProgress = currentProgress + mMarkDegree - mStartGap;
                // Inverse of getWBRotation. With mMarkDegree 60 and mStartGap 20, progress 10
                // gives tmpProgress 50 and 50 * 5200 / 100 + 2300 = 4900 K.
                mValue = tmpProgress * 5200 / (2 * mMarkDegree - mStartGap) + 2300;
                if ((Integer)mValue != currentKelvin) {
                    valueChanged = true;
                }
                applyValue();
                return valueChanged || wb != (Integer)currentWBsetting.getValue();
            }
            // In the start gap mValue is set but never applied, so the Kelvin setting keeps its
            // last value; the result reports only a mode change.
            mValue = 2300;
            SettingsManager.set(SettingsManager.WHITE_BALANCE,
                    currentProgress <= middleDegree ?
                            (Integer)currentWBsetting.getDefaultValue() :
                            0);
            return wb != (Integer)currentWBsetting.getValue();
        }
        mKey = SettingsManager.WHITE_BALANCE;

        final String cameraId = SettingsManager.getCurrentCameraId();
        Setting currentWBsetting = SettingsManager.get(
                SettingsManager.WHITE_BALANCE);
        final List<?> propVals = currentWBsetting.getAllowedSupportedValues(cameraId);
        for (int i = 0; i < propVals.size(); i++) {
            float middle = -mMarkDegree + mIntervalDegreeWB * i;
            float start = middle - mIntervalDegreeWB / 2f;
            float end = middle + mIntervalDegreeWB / 2f;
            if (currentProgress >= start && currentProgress < end) {
                mValue = propVals.get(i);
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "before: " + currentWBsetting.getValue());
        }

        if (currentWBsetting.getValue() != mValue){
            valueChanged = true;
        }

        applyValue();

        return valueChanged;
    }

    /**
     * Commits whatever the calling update* method left in mKey and mValue.
     */
    private void applyValue() {
        SettingsManager.set(mKey, mValue);
    }

    /**
     * Same half-open slot search as updateExposureTime, using mIntervalDegreeISO. If the interval
     * is 0, every slot is empty and the previous mValue is applied.
     */
    private boolean updateISO(float ISORotation) {
        boolean valueChanged = false;

        mKey = SettingsManager.ISO;
        final String cameraId = SettingsManager.getCurrentCameraId();
        Setting currentISOsetting = SettingsManager.get(SettingsManager.ISO);
        final List<?> propVals = currentISOsetting.getAllowedSupportedValues(cameraId);
        for (int i = 0; i < propVals.size(); i++) {
            float middle = -mMarkDegree + mIntervalDegreeISO * i;
            float start = middle - mIntervalDegreeISO / 2f;
            float end = middle + mIntervalDegreeISO / 2f;
            if (ISORotation >= start && ISORotation < end) {
                mValue = propVals.get(i);
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "before: " + currentISOsetting.getValue());
        }

        if (!Objects.equals(currentISOsetting.getValue(), mValue)){
            valueChanged = true;
        }

        applyValue();

        return valueChanged;
    }

    /**
     * Each intermediate angle both updates the flag and commits a setting, so values change live
     * while the wheel turns.
     */
    @Override
    public void onBigWheelBarChanging(final View view, float currentDegree) {
        changeSettingFlag(view, currentDegree);
        onBigWheelBarChanged(view, currentDegree);
    }

    @Override
    public void onBigWheelBarChanged(final View view, float finalDegree) {
        // While a wheel turns, only that wheel stays visible.
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator =
                mSettingViewsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            next.getValue().mBigWheel.setVisibility(View.INVISIBLE);
        }

        boolean valueChanged = false;
        // White balance and MF take the rounded angle, so 12.6 becomes 13; the other wheels take
        // the raw float.
        int finalInt = Math.round(finalDegree);
        switch (view.getId()) {
            case R.id.cameraSettingBigWheelExposure:
                mSettingViewsMap.get(WHEEL_TYPE.EXP).mBigWheel.setVisibility(View.VISIBLE);
                valueChanged = updateExposureComp(finalDegree);
                break;
            case R.id.cameraSettingBigWheelISO:
                mSettingViewsMap.get(WHEEL_TYPE.ISO).mBigWheel.setVisibility(View.VISIBLE);
                valueChanged = updateISO(finalDegree);
                break;
            case R.id.cameraSettingBigWheelShutter:
                mSettingViewsMap.get(WHEEL_TYPE.SHUTTER).mBigWheel.setVisibility(View.VISIBLE);
                valueChanged = updateExposureTime(finalDegree);
                // When the exposure time changes on a camera that supports long exposure, a flash
                // set to ON or AUTO is turned OFF.
                if (valueChanged && SettingsHelper.isLongExposureSupported()) {
                    SettingsManager.Key key = SettingsManager.FLASH;
                    Setting currentFlashSetting = SettingsManager.get(key);
                    int flashSetting = (int) currentFlashSetting.getValue();
                    if (flashSetting == SettingsManager.FLASH_ON || flashSetting == SettingsManager.FLASH_AUTO) {
                        SettingsManager.set(key, SettingsManager.FLASH_OFF);
                    }
                }
                break;
            case R.id.cameraSettingBigWheelWB:
                mSettingViewsMap.get(WHEEL_TYPE.WB).mBigWheel.setVisibility(View.VISIBLE);
                valueChanged = updateWhiteBalance(finalInt);
                break;
            case R.id.cameraSettingBigWheelMF:
                mSettingViewsMap.get(WHEEL_TYPE.MF).mBigWheel.setVisibility(View.VISIBLE);
                valueChanged = updateMF(finalInt);
                break;
            default:
                break;
        }

        // The sound and the PRO_WHEEL_UPDATE trigger fire only when a value actually changed.
        if (valueChanged) {
            updateWheel();
        }

        mBigWheelReset.setVisibility(verifyDefaultValue(view.getId()) ?
                View.INVISIBLE : View.VISIBLE);
    }

    private void updateWheel() {
        SettingSoundPlayer.play(SettingSoundPlayer.Sound.CAMERA_WHEEL);
        mEventHandler.dispatchEvent(new Trigger(Trigger.Event.PRO_WHEEL_UPDATE));
    }

    @Override
    public void onBigWheelTouchDown(View view) {
        // On touch, every wheel and flag is hidden and only the touched wheel's views are shown
        // again.
        if (mSettingViewsMap == null) {
            return;
        }
        Iterator<Map.Entry<WHEEL_TYPE, SettingViewInfo>> iterator =
                mSettingViewsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WHEEL_TYPE, SettingViewInfo> next = iterator.next();
            next.getValue().setInvisible();
        }

        switch (view.getId()) {
            case R.id.cameraSettingBigWheelExposure:
                mSettingViewsMap.get(WHEEL_TYPE.EXP).setVisible();
                break;
            case R.id.cameraSettingBigWheelISO:
                mSettingViewsMap.get(WHEEL_TYPE.ISO).setVisible();
                break;
            case R.id.cameraSettingBigWheelShutter:
                mSettingViewsMap.get(WHEEL_TYPE.SHUTTER).setVisible();
                break;
            case R.id.cameraSettingBigWheelWB:
                mSettingViewsMap.get(WHEEL_TYPE.WB).setVisible();
                break;
            case R.id.cameraSettingBigWheelMF:
                mSettingViewsMap.get(WHEEL_TYPE.MF).setVisible();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBigWheelTouchUp(View view, float rotation) {
        changeSettingFlag(view, rotation);
        if (!mIsSingleShow || mIsFirstShow) {
            setAllBigWheelVisibility(View.VISIBLE);
        }
        if (mCurBigIndex == 0) {
            rotationView();
            showResetButton();
        } else {
            showSingleBigWheel();
        }
    }

    /**
     * Writes the flag for one wheel from an angle, using the same slots as the update* methods.
     * The shutter and ISO flags are empty when no slot matches. The Kelvin white-balance flag
     * ignores the angle and shows mCCT under auto, or the Kelvin setting otherwise.
     */
    private void changeSettingFlag(View view, float currentDegree) {
        if (view == null) {
            return;
        }

        int valueStringID = -1;
        final String cameraId = SettingsManager.getCurrentCameraId();

        switch (view.getId()) {
            case R.id.cameraSettingBigWheelExposure:
                if (!isSettingSupported(WHEEL_TYPE.EXP)) {
                    return;
                }
                mBigWheelEXPFlag.setText(updateExposureCompStringFromWheel(currentDegree));
                break;
            case R.id.cameraSettingBigWheelShutter:
                if (!isSettingSupported(WHEEL_TYPE.SHUTTER)) {
                    return;
                }
                final Setting exposureTimeSetting = SettingsManager
                        .get(SettingsManager.EXPOSURE_TIME);
                final List<?> exposureTimeValues =
                        exposureTimeSetting.getAllowedSupportedValues(cameraId);
                final List<?> exposureTimeStrings =
                        exposureTimeSetting.getAllowedSupportedStrings(cameraId);
                String shutterText = "";
                for (int i = 0; i < exposureTimeValues.size(); i++) {
                    float start = -mMarkDegree + mIntervalDegreeShutter * i -
                            mIntervalDegreeShutter / 2f;
                    float end = -mMarkDegree + mIntervalDegreeShutter * i +
                            mIntervalDegreeShutter / 2f;
                    if (currentDegree >= start && currentDegree < end) {
                        valueStringID = (int)exposureTimeStrings.get(i);
                        shutterText = CameraApp.getInstance().getString(valueStringID);
                    }
                }
                mBigWheelShutterFlag.setText(shutterText);
                break;
            case R.id.cameraSettingBigWheelISO:
                if (!isSettingSupported(WHEEL_TYPE.ISO)) {
                    return;
                }
                final Setting isoSetting = SettingsManager.get(SettingsManager.ISO);
                final List<?> isoStrings = isoSetting.getAllowedSupportedStrings(cameraId);
                String isoText = "";
                for (int i = 0; i < isoStrings.size(); i++) {
                    float start = -mMarkDegree + mIntervalDegreeISO * i -
                            mIntervalDegreeISO / 2f;
                    float end = -mMarkDegree + mIntervalDegreeISO * i + mIntervalDegreeISO / 2f;
                    if (currentDegree >= start && currentDegree < end) {
                        valueStringID = (int)isoStrings.get(i);
                        isoText = CameraApp.getInstance().getString(valueStringID);
                    }
                }
                mBigWheelISOFlag.setText(isoText);
                break;
            case R.id.cameraSettingBigWheelWB:
                SettingViewInfo info = mSettingViewsMap.get(WHEEL_TYPE.WB);
                if (!isSettingSupported(WHEEL_TYPE.WB) || info == null) {
                    return;
                }
                if (SettingsHelper.isKelvinSupported()) {
                    info.isTextView(true);
                    if (isAutoWhiteBalance()) {
                        mBigWheelWBFlag.setText(getWBItemString(mCCT));
                    } else {
                        Setting kelvinSetting =
                                SettingsManager.get(SettingsManager.WHITE_BALANCE_KELVIN);
                        mBigWheelWBFlag.setText(getWBItemString(
                                (Integer)kelvinSetting.getValue()));
                    }
                } else {
                    final Setting propSetting = SettingsManager
                            .get(SettingsManager.WHITE_BALANCE);
                    final List<?> propVals = propSetting.getAllowedSupportedValues(cameraId);
                    for (int i = 0; i < propVals.size(); i++) {
                        float start = -mMarkDegree + mIntervalDegreeWB * i -
                                mIntervalDegreeWB / 2f;
                        float end = -mMarkDegree + mIntervalDegreeWB * i + mIntervalDegreeWB / 2f;
                        // A mode whose flag resource is the auto string is shown as text; every
                        // other mode is shown as its icon.
                        if (currentDegree >= start && currentDegree < end) {
                            valueStringID = propSetting.getSetMediaForValue(propVals.get(i)).
                                    mFlagDrawable;
                            if (valueStringID == R.string.pro_side_bar_auto) {
                                info.isTextView(true);
                                mBigWheelWBFlag.setText(valueStringID);
                            } else {
                                info.isTextView(false);
                                mBigWheelWBImageFlag.setImageResource(valueStringID);
                            }
                        }
                    }
                }
                break;
            case R.id.cameraSettingBigWheelMF:
                info = mSettingViewsMap.get(WHEEL_TYPE.MF);
                if (!isSettingSupported(WHEEL_TYPE.MF) || info == null) {
                    return;
                }
                // Also records the angle as the remembered MF step. With mMarkDegree 60 and
                // mStartGap 20: angles -60..-50 show auto text, -49..-40 the start icon, -39..59
                // the M text, 60 the infinity icon, and anything else leaves the flag as it is.
                mChangeMFStep = Math.round(currentDegree);
                int startDegree = -mMarkDegree + mStartGap;
                int middleStartDegree = -mMarkDegree + mStartGap / 2;
                valueStringID = -1;

                if (mChangeMFStep >= -mMarkDegree &&
                        mChangeMFStep <= middleStartDegree) {
                    valueStringID = R.string.pro_side_bar_auto;
                } else if (mChangeMFStep > middleStartDegree &&
                        mChangeMFStep <= startDegree) {
                    valueStringID = R.drawable.ic_pro_big_wheel_mf_flag_start;
                } else if(mChangeMFStep > startDegree && mChangeMFStep < mMarkDegree){
                    valueStringID = R.string.pro_side_bar_mf_m_flag;
                } else if (mChangeMFStep == mMarkDegree) {
                    valueStringID = R.drawable.ic_pro_big_wheel_mf_flag_infinity;
                }

                if (valueStringID == -1) {
                    return;
                } else if ((mChangeMFStep > middleStartDegree && mChangeMFStep <= startDegree)
                        || (mChangeMFStep == mMarkDegree)) {
                    mBigWheelMFFlag.setImageResource(valueStringID);
                    info.isTextView(false);
                } else {
                    mBigWheelMFTextFlag.setText(valueStringID);
                    info.isTextView(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Formats pro_wheel_wb_value with the auto or M label followed by the formatted Kelvin value;
     * white-balance value 1 chooses the auto label.
     */
    private String getWBItemString(int cct) {
        CameraApp app = CameraApp.getInstance();
        if (isAutoWhiteBalance()) {
            return String.format(app.getString(R.string.pro_wheel_wb_value),
                    app.getString(R.string.pro_side_bar_auto),
                    Util.formatKelvin(cct));
        } else {
            return String.format(app.getString(R.string.pro_wheel_wb_value),
                    app.getString(R.string.pro_side_bar_mf_m_flag),
                    Util.formatKelvin(cct));
        }
    }

    /**
     * Inverse of getExposureRotation, rounded to the nearest index. With a range of -12..12 and
     * mMarkDegree 60, angle 20 gives -12 + (80 / 120) * 24 = 4.
     */
    private int getExposureCompIndexFromWheelPos(float exposureCompRotation) {
        final Range<Integer> exposureCompRange =
            SettingsManager.getCameraCharacteristic(
            CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return Math.round(exposureCompRange.getLower().intValue() +
                (exposureCompRotation + mMarkDegree) / (mMarkDegree * 2) *
                (exposureCompRange.getUpper().intValue() -
                exposureCompRange.getLower().intValue()));
    }

    /**
     * Multiplies the index by the camera's compensation step; with a step of 1/3, index 4 gives
     * 1.333.
     */
    private String updateExposureCompStringFromWheel(float exposureCompRotation) {
        final Rational exposureCompStep =
            SettingsManager.getCameraCharacteristic(
            CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        int curExposure = getExposureCompIndexFromWheelPos(exposureCompRotation);

        return getExposureCompString(curExposure * exposureCompStep.floatValue());
    }

    /**
     * Rounds to two decimals, so 1.3333 becomes "1.33" and 0 becomes "0.0".
     */
    private static String getExposureCompString(float exposureComp) {
        return String.valueOf((Math.round(exposureComp * 100.0)) / 100.0);
    }

    /**
     * Static, so it can be checked without an instance. Exposure needs a range with upper above
     * lower and a non-null step; ISO, shutter and white balance need more than one allowed value;
     * MF needs a minimum focus distance and continuous autofocus.
     */
    public static boolean isSettingSupported(WHEEL_TYPE type) {
        boolean isSupporting;
        final String cameraId = SettingsManager.getCurrentCameraId();
        switch (type) {
            case EXP:
                final Range<Integer> exposureCompensationRange =
                    SettingsManager.getCameraCharacteristic(
                        CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                final Rational exposureCompensationStep =
                    SettingsManager.getCameraCharacteristic(
                        CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                isSupporting = (exposureCompensationRange.getUpper().intValue() >
                        exposureCompensationRange.getLower().intValue() &&
                        exposureCompensationStep != null);
                break;
            case ISO:
                final Setting isoSetting = SettingsManager.get(SettingsManager.ISO);
                final List<?> isoValues = isoSetting.getAllowedSupportedValues(cameraId);
                isSupporting = isoValues.size() > 1;
                break;
            case SHUTTER:
                final Setting exposureTimeSetting = SettingsManager.get(
                        SettingsManager.EXPOSURE_TIME);
                final List<?> exposureTimeValues =
                    exposureTimeSetting.getAllowedSupportedValues(cameraId);
                isSupporting = exposureTimeValues.size() > 1;
                break;
            case WB:
                final Setting propSetting = SettingsManager.get(
                        SettingsManager.WHITE_BALANCE);
                final List<?> propVals = propSetting.getAllowedSupportedValues(cameraId);
                isSupporting =  propVals.size() > 1;
                break;
            case MF:
                final Float maxFocus = SettingsManager.getCameraCharacteristic(
                        CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                isSupporting = (maxFocus != null &&
                        SettingsHelper.isCAFSupported());
                break;
            default:
                isSupporting = false;
                break;
        }
        return isSupporting;
    }

    private boolean isAutoWhiteBalance() {
        Setting wb = SettingsManager.get(SettingsManager.WHITE_BALANCE);
        // White-balance value 1 is what this class treats as auto.
        return (int)wb.getValue() == 1;
    }

    private static int getWheelSpacing() {
        // Converts (bar spacing + 50) dp to pixels; a spacing of 10 at density 3 gives 180 px.
        return Math.round((LayoutManager.getProModeBarSpacing() +
                50.0f) * LayoutManager.getDisplayDensity());
    }

    private static int getWheelBottomSpacing() {
        return Math.round(LayoutManager.getProModeBarSpacing() * LayoutManager.getDisplayDensity());
    }

    private int getDiffScaleConsumption() {
        // Picks 6 dp on screens denser than the XHDPI scale and 11 dp otherwise, then converts to
        // pixels; 6 at density 3 gives 18 px.
        float scaleConsum = (LayoutManager.getDensity() > ResourceTexture.DPI.XHDPI_SCALE.mScale) ?
                MIN_SCALE_CONSUM : MAX_SCALE_CONSUM;
        return Math.round(scaleConsum * LayoutManager.getDisplayDensity());
    }

    /**
     * Groups a wheel with its text flag and optional image flag. mIsTextView decides which of the
     * two flags setVisible shows, while setInvisible hides all of them.
     */
    private static class SettingViewInfo {
        private BigWheelSeekBarView mBigWheel;
        private RotateTextView mTextView;
        private RotateImageView mImageView;
        private boolean mIsTextView = true;

        private SettingViewInfo(BigWheelSeekBarView view,
                RotateTextView textView, RotateImageView imgView) {
            mBigWheel = view;
            mTextView = textView;
            mImageView = imgView;
        }

        private void setInvisible() {
            mBigWheel.setVisibility(View.INVISIBLE);
            if (mTextView != null) {
                mTextView.setVisibility(View.INVISIBLE);
            }
            if (mImageView != null) {
                mImageView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The text and image flags are shown as alternatives: exactly one of them, when present,
         * becomes visible.
         */
        private void setVisible() {
            mBigWheel.setVisibility(View.VISIBLE);
            if (mTextView != null) {
                mTextView.setVisibility(mIsTextView ? View.VISIBLE : View.INVISIBLE);
            }
            if (mImageView != null) {
                mImageView.setVisibility(mIsTextView ? View.INVISIBLE : View.VISIBLE);
            }
        }

        /**
         * Takes effect only the next time setVisible runs; the flags currently on screen are not
         * changed.
         */
        private void isTextView(boolean isTextView) {
            mIsTextView = isTextView;
        }

        /**
         * The wheel's view id, which verifyDefaultValue switches on.
         */
        private int getId() {
            return mBigWheel.getId();
        }
    }
}
