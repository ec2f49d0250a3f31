/*
 * Brackets camera use cases (viewfinder, single-shot and multi-shot capture, HAL open) with start
 * and stop current measurements, driven by camera state-machine transitions. Entering a state
 * starts a measurer and a later transition stops it. Before most stops, the current HDR, flash,
 * DTFE and camera-facing settings are captured into fields. Each finished measurement returns
 * through onFinishMeasurement and is written as one database row carrying those fields. A static
 * flag loaded from the debug report preferences gates all of this; it is re-read when the debug UI
 * exits, and app closing stops every measurer and shuts down its executor.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fragments.CurrentReportFragment;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class CurrentDrain extends StateChangeListener implements
        CurrentMeasurementClass.CurrentMeasurementListener {

    private static final String TAG = "CurrentDrain";
    private static final String START_TO_STOP_PREVIEW = "Viewfinder";

    /**
     * True means measurement is disabled. It is static, so every instance shares it, and the last
     * value loaded from preferences wins.
     */
    private static boolean mStopCurrentDrain;
    /**
     * Holds every measurer so reset can stop all of them without naming each one.
     */
    private ArrayList<CurrentMeasurementClass> mCurrentMeasurementClassList =
            new ArrayList<CurrentMeasurementClass>();
    private CurrentMeasurementClass mPreviewCurrentMeasurementClass;
    private CurrentMeasurementClass mSSCapCurrentMeasurementClass;
    private CurrentMeasurementClass mMSCapCurrentMeasurementClass;
    private CurrentMeasurementClass mPanCapCurrentMeasurementClass;
    private CurrentMeasurementClass mHalOpenCurrMeasClass;

    /**
     * Settings snapshot filled by getSettings and read by writeToDB when a result arrives, so a
     * row reflects the settings at the last refresh rather than at the start of the measurement.
     */
    private int mHdrSetting;
    private int mFlashSetting;
    private boolean mTtfSetting;
    private boolean mFrontCamera;
    private int mVideoMode;

    private static boolean isStopCurrentDrain() {
        return mStopCurrentDrain;
    }

    private static void setStopCurrentDrain(boolean stopCurrentDrain) {
        mStopCurrentDrain = stopCurrentDrain;
    }

    public CurrentDrain() {
        super();
        Context context = CameraApp.getInstance();
        mPreviewCurrentMeasurementClass = new CurrentMeasurementClass(
                context.getString(R.string.viewfinder), this);
        mSSCapCurrentMeasurementClass = new CurrentMeasurementClass(
                context.getString(R.string.singleshot_capture_report), this);
        mMSCapCurrentMeasurementClass = new CurrentMeasurementClass(
                context.getString(R.string.multishot_capture_report), this);
        mPanCapCurrentMeasurementClass = new CurrentMeasurementClass(
                context.getString(R.string.panorama_capture_report), this);
        mHalOpenCurrMeasClass = new CurrentMeasurementClass(
                context.getString(R.string.hal_open_report), this);

        mCurrentMeasurementClassList.add(mPreviewCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mSSCapCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mMSCapCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mPanCapCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mHalOpenCurrMeasClass);

        // Defaults to true, so nothing is measured unless the preference has been explicitly set
        // to false.
        setStopCurrentDrain(CameraApp.getInstance().getDebugReportPreferences()
                .getBoolean(CurrentReportFragment.class.getSimpleName(), true));
    }

    private void getSettings() {
        mHdrSetting = SettingsManager.get(SettingsManager.HDR).getValue();
        mFlashSetting = SettingsManager.get(SettingsManager.FLASH).getValue();
        mTtfSetting = SettingsManager.get(SettingsManager.DTFE).getValue();
        int cameraFacing = SettingsManager.get(SettingsManager.CAMERA_FACING)
                .getValue();
        // A facing value of 0 is recorded as the front camera; any other value counts as not
        // front.
        mFrontCamera = cameraFacing == 0;
    }

    @Override
    public @NonNull
    Collection<StateKey> getStatesToListenFor() {

        StateKeyCollectionBuilder builder = new StateKeyCollectionBuilder();
        // The closing keys and the debug UI key must stay in this set: the first lets reset run on
        // close, and the second lets the disable flag be re-read, even while measurement is off.
        return builder.add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                        DebugUiState.DEBUG_UI_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        PhotoStates.PHOTO_IDLE_KEY,
                        SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY,
                        SingleShotStates.SS_UNLOCK_FOCUS_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> args) {
        // process close and error event
        if (mStopCurrentDrain && !args.isEntering(Main.CLOSE_KEY)
                && !args.isEntering(ErrorState.ERROR_KEY)
                && !args.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            return;
        }

        // Check if need to stop the measurement when hook is on
        if (this.mStopCurrentDrain && args.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            this.mStopCurrentDrain = CameraApp.getInstance()
                    .getDebugReportPreferences()
                    .getBoolean(CurrentReportFragment.class.getSimpleName(),
                            true);
            if (this.mStopCurrentDrain) {
                return;
            }
        }

        // One event can exit one state and enter another. The stop chain runs before the start
        // chain, so an old measurement is closed before a new one begins.
        if (args.isExiting(CameraModeSwitch.MODE_OPEN_CAMERA_KEY) &&
                CameraModeSwitch.isUseCase(args.getContext(), Constants.UseCase.CAMERA_INIT)) {
            // HAL open is measured only when the mode switch is for the CAMERA_INIT use case, and
            // it stops when that state is exited.
            mHalOpenCurrMeasClass.measureCurrent(false);
        } else if (args.isExiting(PhotoStates.PHOTO_IDLE_KEY)) {
            // Refreshes the settings snapshot before stopping, so the row written on completion
            // carries the current values.
            getSettings();
            mPreviewCurrentMeasurementClass.measureCurrent(false);
        } else if (args.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            // Leaving the debug UI while enabled also reloads the preference, so the user can
            // switch measurement off from there.
            this.mStopCurrentDrain = CameraApp.getInstance()
                    .getDebugReportPreferences()
                    .getBoolean(CurrentReportFragment.class.getSimpleName(),
                            true);
        } else if (args.isExiting(MultiShotStates.MULTI_SHOT_KEY)) {
            getSettings();
            mMSCapCurrentMeasurementClass.measureCurrent(false);
        }

        if (args.isEntering(CameraModeSwitch.MODE_OPEN_CAMERA_KEY) &&
                CameraModeSwitch.isUseCase(args.getContext(), Constants.UseCase.CAMERA_INIT)) {
            mHalOpenCurrMeasClass.measureCurrent(true);
        } else if (args.isEntering(PhotoStates.PHOTO_IDLE_KEY)) {
            mPreviewCurrentMeasurementClass.measureCurrent(true);
        } else if (args.isEntering(SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            mSSCapCurrentMeasurementClass.measureCurrent(true);
        } else if (args.isEntering(SingleShotStates.SS_UNLOCK_FOCUS_KEY)) {
            getSettings();
            mSSCapCurrentMeasurementClass.measureCurrent(false);
        } else if (StateHelper.isEnteringAppClosing(args)) {
            // App closing stops every measurer whether or not it is running.
            reset();
        } else if (args.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            mMSCapCurrentMeasurementClass.measureCurrent(true);
        }

    }

    private void
            reset() {
        // Each measurer is stopped before its executor is shut down. A SecurityException from
        // shutdown is only logged, and the loop continues with the remaining measurers.
        for (CurrentMeasurementClass cmc : this.mCurrentMeasurementClassList) {
            cmc.stop();
            ExecutorService executor = cmc.getExecutor();
            if (executor != null) {
                try {
                    executor.shutdown();
                } catch (SecurityException e) {
                    Log.e(TAG, "security exeception:" + e);
                }
            }
        }
    }

    /**
     * Builds one row per finished measurement. The type is fixed to current drain, coldstart is
     * always false and taglevel is always 0. The remaining setting columns come from the fields
     * getSettings last filled.
     */
    private void writeToDB(CurrentMeasurementClass.CurrentBatteryCpuStats stats) {
        ContentValues values = new ContentValues();
        values.put("keytag", stats.mMeasureTag);
        values.put("keyvalue", stats.mCurrentdrain);
        values.put("keytype", "Current Drain");
        values.put("usecaseduration", stats.mDrainDuration);
        values.put("coldstart", false);

        values.put("taglevel", 0);
        values.put("hdr", mHdrSetting);
        values.put("flash", mFlashSetting);
        values.put("focus", mTtfSetting);
        values.put("frontcamera", mFrontCamera);
        values.put("videomode", mVideoMode);
        InstrumentReportDBAccessor.getInstance().insertData(values);
    }

    @Override
    public void onFinishMeasurement(CurrentMeasurementClass.CurrentBatteryCpuStats stats) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onFinishMeasurement in CURRENTDRAIN:" + stats.mMeasureTag);
        }
        writeToDB(stats);
    }

}
