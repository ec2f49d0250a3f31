/*
 * Schedules a delayed camera restart when the error-retry bundle has its flag set and the activity
 * is visible. The stored retry count selects the delay from JsonConfig. When the delay ends, the
 * count is incremented back into the same bundle, the state-listener bundle is marked registered,
 * and an INIT trigger is sent. With the flag missing or false, or the activity hidden, nothing is
 * scheduled.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

/**
 * Retry Check if error is set.
 */
public class RetryCheckRunnable extends CameraRunnable {
    /**
     * Log cat tag
     */
    private static final String TAG = RetryCheckRunnable.class.getSimpleName();

    /**
     * stored retry count
     */
    private int mRetryCount;

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
        super.run(stateKey, fsmContext, extra);
        final Bundle bundle = fsmContext.getBundle(FsmContext.BundleType.ERROR_RETRY);
        if (bundle != null && bundle.getBoolean("error_retry", false) &&
                CameraApp.getInstance().isActivityVisible()) {

            // A missing count reads as 0, so the first retry uses getRetryDelayMillis(0) and logs
            // start count 1.
            mRetryCount = bundle.getInt("error_retry_count");

            final long delayMillis = JsonConfig.getRetryDelayMillis(mRetryCount);

            if (Util.DEBUG) Log.d(TAG, String.format("Try to restart camera after %d milliseconds " +
                    "and start count = %d", delayMillis, mRetryCount + 1));
            CameraApp.getInstance().removeCallbacksAndMessages();
            CameraApp.getInstance().postDelayed(() -> {
                // The increment happens inside the delayed task and is written back to the bundle,
                // so a later check picks the next delay; for example count 0 waits
                // getRetryDelayMillis(0) and then stores 1.
                bundle.putInt("error_retry_count", ++mRetryCount);
                fsmContext.getBundle(FsmContext.BundleType.STATE_LISTENER)
                        .putBoolean("STATE_LISTENER_REGISTERED", true);
                fsmContext.sendTrigger(new Trigger(Trigger.Event.INIT));
            }, delayMillis);
        }
    }
}
