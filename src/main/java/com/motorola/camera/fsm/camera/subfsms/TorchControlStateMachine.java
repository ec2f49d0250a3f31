/*
 * Decides whether to switch a torch on or off from completed camera frames, and tells registered
 * listeners only when that decision flips. Each completed frame must pass the static enable flag
 * set by slurpJson, the running flag, a per-camera check and a FLASH setting of 4. It must also
 * report converged or flash-required auto-exposure and passive-focused autofocus. It then derives
 * an exposure value and a ratio of squared focus distance to that value, and compares the ratio
 * against two thresholds so the state does not flicker. Changes to the FLASH setting stop or
 * resume this loop and can force the torch state directly.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class TorchControlStateMachine
    extends SubStateMachine<TorchControlStateMachine.TorchControlListener>
{
    private static final String TAG                     = "TorchControlStateMachine";
    /**
     * Tuning values that slurpJson overwrites; until then they default to 0.001, 1 and 1/12 (about
     * 0.083).
     */
    public static double mExposureConstant = 0.001f;
    public static double evTorchEnvironmentRatioTurnOn = 1;
    public static double evTorchEnvironmentRatioTurnOff = 1.0f / 12;
    /**
     * Becomes true only when slurpJson reads all three tuning keys; while false, every frame is
     * ignored.
     */
    public static boolean mEnable = false;
    public SettingChangeListener<Integer> mSettingChangeListener;
    public  boolean mRunning = true;
    /**
     * The torch state last sent to listeners, kept so that only changes are announced.
     */
    public  boolean mIsTorchOn = false;

    public TorchControlStateMachine(){
        super();
        // FLASH values 0 to 2 stop automatic control and force the torch off, and 3 stops it and
        // forces it on. Value 4 resumes automatic control without changing the current torch
        // state. Any other value is ignored.
        mSettingChangeListener = setting -> {
            int value = (Integer) setting.mValue;
            switch (value) {
                case 0:
                case 1:
                case 2:
                    mRunning = false;
                    resetState(false);
                    break;
                case 3:
                    mRunning = false;
                    resetState(true);
                    break;
                case 4:
                    mRunning = true;
                    break;
                default:
            }
        };
        SettingsManager.registerChangeListener(SettingsManager.FLASH, mSettingChangeListener);
    }

    @Override
    public void onCaptureProgressed(String cameraId, CaptureResult partialResult) {

    }

    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult result) {
        if (!mEnable) return;
        if (!mRunning) return;
        if(!SettingsHelper.isTorchControlEnabledForCurrentCamera()) return;
        // Automatic control acts only while the FLASH setting is exactly 4, even if mRunning is
        // still true.
        if(((Integer) SettingsManager.get(SettingsManager.FLASH).mValue) != 4) return;

        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (aeState != null && (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)){
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED){
                Long exposureTimeInNanos = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if (exposureTimeInNanos == null) return;
                Integer captureSensitivityIso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                if (captureSensitivityIso == null) return;
                Integer boostValueInPercentage = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                if (boostValueInPercentage != null) {
                     // The boost is a percentage, so ISO 400 with a boost of 150 gives 600;
                     // integer division truncates any fraction.
                     captureSensitivityIso = (captureSensitivityIso * boostValueInPercentage)/100;
                }
                Float lensApertureLux = result.get(CaptureResult.LENS_APERTURE);
                // Falls back to an aperture of 1.8 when the frame does not report one.
                lensApertureLux = lensApertureLux != null ? lensApertureLux : 1.8f;
                // ev = aperture² × 1e9 / (exposure ns × ISO); for example 1.8, 10,000,000 ns and
                // ISO 100 give 3.24e9 / 1e9 = 3.24.
                float ev = (lensApertureLux * (lensApertureLux * 1_000_000_000f)) / (exposureTimeInNanos * captureSensitivityIso);
                Float focalDistanceMeters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                // A missing focus distance becomes 0, which makes the ratio 0, so with the default
                // thresholds such a frame can only turn the torch off.
                focalDistanceMeters = focalDistanceMeters!= null ? focalDistanceMeters : 0;
                // With constant 0.001 and distance 10 this gives 0.1, and dividing by ev 3.24
                // gives a ratio of about 0.031, which is below 1/12 and so turns a lit torch off.
                double lux= mExposureConstant*focalDistanceMeters.floatValue()*focalDistanceMeters.floatValue();
                double refLux = lux/ev;
                Collection<TorchControlListener> stateListeners = mStateListeners;
                // Any ratio between the off and on thresholds (1/12 and 1 by default) keeps the
                // current state, so small changes do not toggle the torch.
                if (mIsTorchOn){
                    if (refLux < evTorchEnvironmentRatioTurnOff) {
                        for (TorchControlListener listener : stateListeners) {
                            listener.onTorchControl(false);
                        }
                        mIsTorchOn= false;
                    }
                } else {
                    if (refLux > evTorchEnvironmentRatioTurnOn) {
                        for (TorchControlListener listener : stateListeners) {
                            listener.onTorchControl(true);
                        }
                        mIsTorchOn= true;
                    }
                }
            }
        }
    }
    /**
     * Notifies listeners only when the requested state differs from the recorded one, then records
     * the requested state in either case.
     */
    public final void resetState(boolean IsTorchOn) {
        if (mIsTorchOn!=IsTorchOn){
            for (TorchControlListener listener : mStateListeners) {
                listener.onTorchControl(IsTorchOn);
            }
        }
        mIsTorchOn = IsTorchOn;
    }

    @Override
    public void resetState() {
        // The plain reset always drives the torch to off.
        resetState(false);
    }

    /**
     * Needs ring flash support and a non-null object. A missing or non-numeric key disables
     * control, but any keys read before it keep their new values.
     */
    public static void slurpJson(JSONObject json) {
        if (SettingsHelper.isRingFlashSupported() && json != null) {
            try {
                mExposureConstant = json.getDouble("exposure-constant");
                evTorchEnvironmentRatioTurnOn = json.getDouble("ev-torch-env-ratio-on");
                evTorchEnvironmentRatioTurnOff = json.getDouble("ev-torch-env-ratio-off");
                mEnable = true;
            } catch (JSONException e) {
                mEnable = false;
                Log.w(TAG, "json exception " + e);
            }
        } else {
            mEnable = false;
        }
    }

    /**
     * Receives the torch state that listeners should apply.
     */
    public interface TorchControlListener {
        void onTorchControl(boolean isTorchOn);
    }
}
