/*
 * Tracks the latest auto-exposure state of each camera from capture results and reports changes to
 * listeners. It also provides static helpers that write AE settings into request builders.
 * onCaptureCompleted builds an ExposureInfo snapshot, drops it if it is incomplete or the hardware
 * level is LEGACY, and stores it when it differs from that camera's last snapshot. Only for the
 * current camera does it then call onExposureChange, followed by transition callbacks that compare
 * old and new fields. The setter helpers write into every streaming request of the current mode
 * setup, while the precapture helpers set a streaming and single request pair.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;
import android.util.Range;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;
import java.util.Objects;
import java.util.TreeMap;

public class ExposureStateMachine extends SubStateMachine<ExposureStateMachine.ExposureListener> {
    private static final String TAG = "ExposureStateMachine";

    public interface ExposureListener {
        void onExposureChange(ExposureInfo exposureInfo);
        void onExposureStateChange(Integer oldValue, Integer newValue);
        void onExposureFlashStateChange(Integer oldValue, Integer newValue);
        void onExposureModeChange(int oldValue, int newValue);
        void onExposureLockChange(boolean newValue);
    }

    /**
     * Holds the AE-related fields read from one capture result, along with whether that result was
     * complete enough to use.
     */
    public static final class ExposureInfo {
        public final Integer mAntibandingMode;
        public final Integer mCompensation;
        public final Boolean mLocked;
        public final Integer mMode;
        public final Integer mPrecaptureTrigger;
        public final Integer mState;
        public final Integer mFlashState;
        public final Range<Integer> mTargetFpsRange;
        public final boolean mIsValid;

        public ExposureInfo(CaptureResult captureResult) {
            mAntibandingMode = captureResult.get(CaptureResult.CONTROL_AE_ANTIBANDING_MODE);
            mCompensation = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            mLocked = captureResult.get(CaptureResult.CONTROL_AE_LOCK);
            mMode = captureResult.get(CaptureResult.CONTROL_AE_MODE);
            mPrecaptureTrigger = captureResult.get(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER);
            mState = captureResult.get(CaptureResult.CONTROL_AE_STATE);
            mFlashState = captureResult.get(CaptureResult.FLASH_STATE);
            mTargetFpsRange = captureResult.get(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE);

            int level = SettingsHelper.getHardwareLevel();

            // A snapshot is valid only when these fields are non-null and the hardware is not
            // LEGACY. Flash state is not required, so a valid snapshot may still hold a null
            // mFlashState.
            mIsValid = (mAntibandingMode != null && mCompensation != null
                    && mLocked != null && mMode != null && mTargetFpsRange != null
                    && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    && mPrecaptureTrigger != null && mState != null);
        }

        /**
         * Compares every captured field except mIsValid; only valid snapshots are ever compared
         * against each other.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExposureInfo that = (ExposureInfo) o;
            return Objects.equals(mMode, that.mMode) &&
                    Objects.equals(mCompensation, that.mCompensation) &&
                    Objects.equals(mAntibandingMode, that.mAntibandingMode) &&
                    Objects.equals(mPrecaptureTrigger, that.mPrecaptureTrigger) &&
                    Objects.equals(mState, that.mState) &&
                    Objects.equals(mFlashState, that.mFlashState) &&
                    Objects.equals(mLocked, that.mLocked) &&
                    Objects.equals(mTargetFpsRange, that.mTargetFpsRange);
        }

        @Override
        public String toString() {
            return "ExposureInfo{" +
                    "mMode=" + mMode +
                    ", mCompensation=" + mCompensation +
                    ", mAntibandingMode=" + mAntibandingMode +
                    ", mPrecaptureTrigger=" + mPrecaptureTrigger +
                    ", mState=" + mState +
                    ", mFlashState=" + mFlashState +
                    ", mLocked=" + mLocked +
                    ", mTargetFpsRange=" + mTargetFpsRange +
                    ", mIsValid=" + mIsValid +
                    '}';
        }
    }

    /**
     * Last valid snapshot per camera id, including cameras that are not current.
     */
    private TreeMap<String, ExposureInfo> mExposureMap = new TreeMap<>();

    @Override
    public synchronized void onCaptureCompleted(String cameraId, CaptureResult result) {
        ExposureInfo oldExposureInfo = mExposureMap.get(cameraId);
        ExposureInfo newExposureInfo = new ExposureInfo(result);

        // An invalid snapshot leaves the stored one in place, so the next valid result is compared
        // against the last valid one rather than against nothing.
        if (!newExposureInfo.mIsValid) {
            if (Util.DEBUG) {
                Log.d(TAG, "ExposureInfo isn't valid: " + newExposureInfo);
            }
            return;
        }

        Collection<ExposureListener> listeners = getListeners();

        if (oldExposureInfo == null || !oldExposureInfo.equals(newExposureInfo)) {
            // The map is updated before the current-camera check, so a background camera's history
            // stays current even though its listeners are not called.
            mExposureMap.put(cameraId, newExposureInfo);
            if (Util.DEBUG) {
                Log.d(TAG, "cid:" + cameraId
                        + " timestamp:" + result.get(CaptureResult.SENSOR_TIMESTAMP)
                        + " frameId:" + result.getFrameNumber()
                        + " " + newExposureInfo.toString());
            }

            if (!Objects.equals(SettingsManager.getCurrentCameraId(), cameraId)) {
                return;
            }

            // Each listener gets the full snapshot first and then the per-field transition
            // callbacks, in the order state, flash state, mode, lock.
            for (ExposureListener listener : listeners) {
                listener.onExposureChange(newExposureInfo);

                //Calling these only if the old info is available to know the transition
                if (oldExposureInfo != null) {
                    if (!Objects.equals(oldExposureInfo.mState, newExposureInfo.mState)) {
                        if (SettingsHelper.getHardwareLevel() != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                            listener.onExposureStateChange(oldExposureInfo.mState, newExposureInfo.mState);
                        }
                    }

                    // Flash state may be null on either side; for example, a change from null to
                    // FLASH_STATE_READY is reported.
                    if (!Objects.equals(oldExposureInfo.mFlashState, newExposureInfo.mFlashState)) {
                        listener.onExposureFlashStateChange(oldExposureInfo.mFlashState, newExposureInfo.mFlashState);
                    }

                    if (!Objects.equals(oldExposureInfo.mMode, newExposureInfo.mMode)) {
                        // Unboxing to int is safe here because both snapshots passed the validity
                        // check, which requires a non-null mMode.
                        listener.onExposureModeChange(oldExposureInfo.mMode, newExposureInfo.mMode);
                    }

                    if (oldExposureInfo.mLocked != newExposureInfo.mLocked) {
                        listener.onExposureLockChange(newExposureInfo.mLocked);
                    }
                }
            }

        }
    }

    /**
     * The stored snapshots are kept, so the first result after a reset is compared against the
     * last snapshot recorded before it.
     */
    @Override
    public void resetState() {
        // Currently do nothing and wait for the next CaptureResult
    }

    /**
     * Writes the value unchanged into every streaming request builder; no range check is made
     * here.
     */
    public static void setExposureCompensation(FsmContext cf, int value) {
        Collection<RequestWrapper> wrappers = cf.getModeSetup().getStreamingRequests();
        for (RequestWrapper wrapper : wrappers) {
            wrapper.mBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        }
    }

    /**
     * Sets CONTROL_AE_MODE on every streaming request builder in the same way.
     */
    public static void setAutoExposure(FsmContext cf, int value) {
        Collection<RequestWrapper> wrappers = cf.getModeSetup().getStreamingRequests();
        for (RequestWrapper wrapper : wrappers) {
            wrapper.mBuilder.set(CaptureRequest.CONTROL_AE_MODE, value);
        }
    }

    /**
     * Returns false and leaves both builders untouched on LEGACY hardware or when the streaming AE
     * mode is OFF; otherwise it returns true. The streaming builder must already have
     * CONTROL_AE_MODE set, because the value is unboxed to an int.
     */
    public static boolean preCaptureTrigger(CaptureRequest.Builder streamingRequest,
                                            CaptureRequest.Builder singleRequest) {

        if (Util.DEBUG) {
            Log.d(TAG, "preCaptureTrigger");
        }

        if (SettingsHelper.getHardwareLevel() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return false;
        }

        int currentAeMode = streamingRequest.get(CaptureRequest.CONTROL_AE_MODE);
        //No precapture trigger when control_ae_mode is off
        if (currentAeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
            return false;
        }

        // The repeating request is held at IDLE while only the one-shot request carries START, so
        // the precapture sequence is started once and not on every streamed frame.
        streamingRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        singleRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        return true;

    }

    /**
     * Sends CANCEL through the one-shot request and IDLE on the repeating one. Unlike
     * preCaptureTrigger, it makes no AE mode check.
     */
    public static void clearPreCaptureTrigger(CaptureRequest.Builder request,
                                              CaptureRequest.Builder singleRequest) {

        if (Util.DEBUG) {
            Log.d(TAG, "clearPreCaptureTrigger");
        }

        if (SettingsHelper.getHardwareLevel() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return;
        }

        request.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        singleRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);

    }


    /**
     * Returns the last valid snapshot for that camera id, or null if none has been recorded.
     */
    public synchronized ExposureInfo getExposureInfo(String cid) {
        ExposureInfo exposureInfo = mExposureMap.get(cid);
        return exposureInfo;
    }

    /**
     * AE and AWB locks are applied independently, each only when the camera reports that lock as
     * available. The result is true if at least one was written, so for example AE available with
     * AWB unavailable sets only CONTROL_AE_LOCK and returns true.
     */
    public static boolean lockExposure(FsmContext cf, boolean lock) {
        boolean result = false;
        if (SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE)) {
            Collection<RequestWrapper> wrappers = cf.getModeSetup().getStreamingRequests();
            for (RequestWrapper wrapper : wrappers) {
                wrapper.mBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
            }
            result = true;
        }
        if (SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE)) {
            Collection<RequestWrapper> wrappers =
                    cf.getModeSetup().getStreamingRequests();
            for (RequestWrapper wrapper : wrappers) {
                wrapper.mBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
            }
            result = true;
        }
        return result;
    }
}
