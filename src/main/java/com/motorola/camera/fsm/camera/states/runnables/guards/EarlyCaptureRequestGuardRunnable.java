/*
 * Guard that selects a transition by whether the settings layer returns any list of available
 * session keys.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

import java.util.List;

public class EarlyCaptureRequestGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    private static final String TAG = EarlyCaptureRequestGuardRunnable.class.getSimpleName();
    private boolean mEarlyCaptureRequest;

    public EarlyCaptureRequestGuardRunnable(boolean earlyCaptureRequest) {
        mEarlyCaptureRequest = earlyCaptureRequest;
    }

    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        // Only null is tested, so an empty list still counts as available: built with true, an
        // empty list passes and null fails.
        List<?> availableSessionKeys = SettingsHelper.getCurrentAvailableSessionKeys();

        // Logged only when Util.DEBUG is set; logging does not affect the result.
        if (Util.DEBUG) {
            Log.d(TAG, "availableSessionKeys = " + availableSessionKeys);
        }

        // Enter transition if
        //     availableSessionKeys -IS NOT NULL and EarlyCaptureRequest is TRUE
        // or  availableSessionKeys -IS NULL and EarlyCaptureRequest is FALSE
        return (mEarlyCaptureRequest == (availableSessionKeys != null));
    }
}
