/*
 * Decides whether a guarded state-machine transition may proceed by working out whether the next
 * still capture qualifies as a Qcfa shot and comparing that with the expectation fixed at
 * construction. The verdict combines global settings, the scene mode of the MCF sub-state machine,
 * and an analog gain that must already be in the session bundle under "QCFA_ANALOG_GAIN" for the
 * shot to qualify. For any one context state, two instances built with opposite flags let exactly
 * one of a pair of guarded transitions pass.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class QcfaShotGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
    private static final String TAG = QcfaShotGuardRunnable.class.getSimpleName();

    /**
     * Expected outcome: canTransition returns true only when the computed verdict equals this
     * value.
     */
    private boolean mIsQcfaShot;

    /**
     * Parametric guarded runnable that checks whether the shot should be a Qcfa shot depending on
     * the parameter passed to the constructor.
     *
     * @param isQcfaShot If true, checks if a Qcfa shot should be taken, if false checks if a non
     *                   Qcfa shot should be taken
     */
    public QcfaShotGuardRunnable(boolean isQcfaShot) {
        mIsQcfaShot = isQcfaShot;
    }

    @Override
    public boolean canTransition(FsmContext fsmContext, Object obj) {
        boolean isQcfaShot = false;

        // Outside Qcfa mode, or when Qcfa is limited to upscaling, the verdict stays false, so
        // only a guard built with false passes.
        if (SettingsHelper.isQcfaMode() && !SettingsHelper.isQcfaUpscaleOnly()) {
            final McfStateMachine mcfStateMachine = (McfStateMachine)
                    fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF);
            final Mcf.SceneMode sceneMode = mcfStateMachine.getSceneMode();
            final boolean isSceneModeNormal = Mcf.SceneMode.NORMAL == sceneMode;

            final boolean isFaceBeautyOff =
                    SettingsManager.FACE_BEAUTY_OFF == (int) SettingsManager.get(SettingsManager.FACE_BEAUTY)
                            .getValue();

            int flash = (int) SettingsManager.get(SettingsManager.FLASH).getValue();
            final boolean isFlashOn = SettingsManager.FLASH_ON == flash || SettingsManager.FLASH_TORCH == flash;

            final Bundle sessionBundle = fsmContext.getBundle(FsmContext.BundleType.SESSION);
            // A missing key reads as 0, which keeps shouldRemosaic false below.
            final float analogGain = sessionBundle.getFloat("QCFA_ANALOG_GAIN", 0f);
            final float analogGainThreshold = JsonConfig.getAnalogGainThreshold();
            // Both values must be positive and the gain strictly below the threshold. For example,
            // a threshold of 4.0 with a gain of 2.5 qualifies, a gain of 4.0 or 6.0 does not, and
            // a threshold or gain of 0 turns remosaic off.
            final boolean shouldRemosaic = analogGain > 0f
                                           && analogGainThreshold > 0f
                                           && analogGain < analogGainThreshold;

            final boolean isPhotoFilterMode = SettingsHelper.isPhotoFilterMode();
            final boolean isMotionPhoto = SettingsHelper.isMotionPhotoOn();

            // Every listed condition must hold. Any single failing one, such as flash on or torch,
            // makes the shot non-Qcfa.
            isQcfaShot = isSceneModeNormal && isFaceBeautyOff
                         && !isFlashOn && shouldRemosaic && !isPhotoFilterMode && !isMotionPhoto;

            if (Util.DEBUG) {
                Log.d(TAG, "sceneMode: " + sceneMode
                        + ", isBeautyOff: " + isFaceBeautyOff
                        + ", isFlashOn: " + isFlashOn
                        + ", analogGainThreshold: " + analogGainThreshold
                        + ", analogGain: " + analogGain
                        + ", isPhotoFilterMode: " + isPhotoFilterMode
                        + ", isMotionPhoto: " + isMotionPhoto
                        + ", RESULT: " + isQcfaShot);
            }
        }

        // Same as returning isQcfaShot == mIsQcfaShot.
        if (isQcfaShot != mIsQcfaShot) {
            return false;
        } else {
            return true;
        }
    }
}
